/*
 * Implemented by commands whose delivery order matters within one identifier.
 */
package com.sendbird.calls.internal.command

/**
 * Delivered in sequence order per [identifier]; a [sequenceNumber] of -1 is delivered at once.
 */
internal interface Sequential {
    val identifier: String
    val sequenceNumber: Int
}
