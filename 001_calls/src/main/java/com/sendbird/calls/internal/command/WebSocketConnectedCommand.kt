/*
 * An internal command type with no fields or behaviour of its own.
 */
package com.sendbird.calls.internal.command

internal class WebSocketConnectedCommand : InternalCommand
