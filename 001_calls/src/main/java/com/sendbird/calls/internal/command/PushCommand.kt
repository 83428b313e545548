/*
 * Common type for server-initiated commands; every implementation must supply messageId.
 */
package com.sendbird.calls.internal.command

/**
 * A message the server sends unasked. Repeats are dropped by [messageId].
 */
internal interface PushCommand : Command {
    val messageId: String
}
