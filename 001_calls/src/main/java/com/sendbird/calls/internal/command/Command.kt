package com.sendbird.calls.internal.command

/**
 * Marker for everything that travels between the client and the server, and for internal events.
 */
internal interface Command
