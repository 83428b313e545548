/*
 * Marker type for commands that the client sends out.
 */
package com.sendbird.calls.internal.command

internal interface Request : Command
