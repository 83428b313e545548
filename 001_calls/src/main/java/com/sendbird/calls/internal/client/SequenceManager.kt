/*
 * Releases Sequential items to listener strictly in sequence-number order, starting from 0. Items
 * that arrive early wait in sequentialMap until every lower number has been delivered. An item
 * numbered -1 skips the ordering entirely.
 */
package com.sendbird.calls.internal.client

import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap

internal class SequenceManager() {
    private val sequentialMap: MutableMap<Int, Sequential> = ConcurrentHashMap()
    /**
     * Number of the last item delivered; -1 means nothing has been delivered yet, so the first
     * item expected is 0.
     */
    private var lastSequenceNumber: Int = -1

    internal var listener: ((Sequential) -> Unit)? = null

    /**
     * The listener is invoked on the inserting thread while this lock is held, so deliveries from
     * different threads never interleave or reorder.
     */
    @Synchronized
    internal fun insert(sequential: Sequential) {
        Logger.v("[SequenceManager] id: ${sequential.identifier}, insert: ${sequential.javaClass.simpleName}, seq: ${sequential.sequenceNumber}, lastSeq: $lastSequenceNumber")
        if (sequential.sequenceNumber == -1) {
            listener?.invoke(sequential)
            return
        }

        // If an item with the same number is still waiting, the new one replaces it.
        sequentialMap[sequential.sequenceNumber] = sequential
        // Example: lastSequenceNumber is 2, and 5 is already buffered. Inserting 3 delivers 3,
        // then finds no 4 and stops at 3. A later insert of 4 delivers 4 and then 5.
        flush()
    }

    /**
     * Only the buffer is emptied; lastSequenceNumber is kept, so numbering continues from the last
     * delivered item.
     */
    internal fun clear() {
        sequentialMap.clear()
    }

    private fun flush() {
        var next = next()
        while (next != null) {
            Logger.v("[SequenceManager] flush() next: ${next.javaClass.simpleName}, seq: ${next.sequenceNumber}")
            listener?.invoke(next)
            next = next()
        }
    }

    @Synchronized
    private fun next(): Sequential? {
        // Tentatively advances the counter, then restores it below if the next item has not
        // arrived.
        lastSequenceNumber++
        return if (sequentialMap.containsKey(lastSequenceNumber)) {
            // Removed on delivery, so the buffer holds only items still waiting.
            sequentialMap.remove(lastSequenceNumber)
        } else {
            lastSequenceNumber--
            null
        }
    }
}
