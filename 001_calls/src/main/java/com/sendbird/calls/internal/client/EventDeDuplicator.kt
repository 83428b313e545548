/*
 * Remembers which incoming message ids have already been seen, so a repeated message can be told
 * apart from a new one. isProcessed answers and records the id in one synchronized step. Ids are
 * kept in insertion order, and the oldest is dropped once MAX_MESSAGE_ID_SIZE is reached. With a
 * Context, the set is loaded from PrefManager when the object is built and written back after each
 * check; without one, it lives only in memory.
 */
package com.sendbird.calls.internal.client

import android.content.Context
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.PrefManager
import java.util.Collections

internal class EventDeDuplicator(private val context: Context?) {
    /**
     * LinkedHashSet keeps insertion order, so the iterator's first element is always the oldest
     * id. The synchronized wrapper covers getMessageIdsSize, which takes no lock of its own.
     */
    private val messageIds: MutableSet<String> = if (context != null) {
        val savedMessageIds = PrefManager.getInstance(context).getMessageIds()
        if (savedMessageIds != null) {
            Collections.synchronizedSet(LinkedHashSet(savedMessageIds))
        } else {
            Collections.synchronizedSet(LinkedHashSet<String>())
        }
    } else {
        Collections.synchronizedSet(LinkedHashSet<String>()) // For testing
    }

    @Synchronized
    internal fun isProcessed(messageId: String): Boolean {
        Logger.v("[EventDeDuplicator] [Start] isProcessed() => mMessageIds(size: ${messageIds.size})")
        // An empty id is neither stored nor saved, so it is never reported as already processed.
        if (messageId.isEmpty()) {
            return false
        }

        val processed: Boolean
        if (messageIds.contains(messageId)) {
            processed = true
        } else {
            // Evict the oldest id once the limit is reached
            if (messageIds.size >= MAX_MESSAGE_ID_SIZE) {
                // Example: with 100 ids stored, a new id first removes the earliest one and is
                // then added, so the size stays at 100.
                val firstMessageId = messageIds.iterator().next()
                if (messageIds.remove(firstMessageId)) {
                    Logger.v("[EventDeDuplicator] isProcessed() => RemovedFirstMessageId: $firstMessageId")
                }
            }
            messageIds.add(messageId)
            Logger.v("[EventDeDuplicator] isProcessed() => AddedMessageId: $messageId")
            processed = false
        }

        // Saved on every call with a non-empty id, hits included, replacing the stored set with
        // the current one.
        if (context != null) {
            PrefManager.getInstance(context).setMessageIds(messageIds)
        }

        Logger.v("[EventDeDuplicator] isProcessed() => $processed")
        Logger.v("[EventDeDuplicator] [End] isProcessed() => mMessageIds(size: ${messageIds.size})")
        return processed
    }

    internal fun getMessageIdsSize(): Int = messageIds.size

    companion object {
        internal val MAX_MESSAGE_ID_SIZE = 100
    }
}
