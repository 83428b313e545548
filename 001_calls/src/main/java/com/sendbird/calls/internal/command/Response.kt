/*
 * Marker type for commands that answer a client request.
 */
package com.sendbird.calls.internal.command

internal interface Response : Command
