/*
 * Runs a paged room listing. next() checks hasNext, claims the loading flag, sends a
 * RoomListRequest with the page size and the stored token, and hands the mapped rooms or an error
 * to the handler. The token and the two flags are the only state, and they carry over from call to
 * call; Params fixes the page size at creation.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.RoomListQueryResultHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.room.RoomListRequest
import com.sendbird.calls.internal.command.room.RoomListResponse
import com.sendbird.calls.internal.room.RoomManager
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pages through the rooms, newest first. Each next() sends one request that resumes from the
 * previous page's token; the rooms it returns are the cached room objects.
 */
class RoomListQuery private constructor(
    private val params: Params,
    private val commandSender: CommandSender,
    private val roomManager: RoomManager
) {
    /**
     * Set while one request is in flight; compareAndSet lets only one next() call send at a time.
     */
    private val _isLoading = AtomicBoolean(false)
    private val hasNext = AtomicBoolean(true)
    /**
     * Null before the first page; after each successful reply it holds that reply's nextToken.
     */
    private var token: String? = null

    fun isLoading(): Boolean {
        return _isLoading.get()
    }

    fun hasNext(): Boolean {
        return hasNext.get()
    }

    fun next(handler: RoomListQueryResultHandler?) {
        Logger.i("[RoomListQuery] next(handler: $handler)")
        // Once the last page was read, next() answers with an empty list and no error, without
        // sending a request.
        if (!hasNext.get()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(listOf(), null) }
            return
        }
        if (!_isLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_QUERY_IN_PROGRESS))
            }
            return
        }
        // The loading flag is cleared before the handler runs, so a handler may call next() again
        // for the following page. A failed request keeps the old token, so a retry asks for the
        // same page.
        commandSender.send(RoomListRequest(params.limit, token)) { response: Command?, e: SendBirdException? ->
            _isLoading.set(false)
            if (e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, e) }
                return@send
            }
            if (response is RoomListResponse) {
                token = response.nextToken
                hasNext.set(response.hasNext)
                val rooms = response.rooms.map { roomManager.getOrUpdateRoom(it) }
                SendBirdCall.runOnThreadOption { handler?.onResult(rooms, null) }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null, SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE))
                }
            }
        }
    }

    class Params {
        internal var limit: Int = 10

        /**
         * Clamped like DirectCallLogListQuery.Params: 0 or less gives 10, more than 100 gives 100.
         */
        fun setLimit(limit: Int): Params {
            // Example: setLimit(0) gives 10, setLimit(250) gives 100, setLimit(30) keeps 30.
            this.limit = when {
                limit <= 0 -> 10
                limit > 100 -> 100
                else -> limit
            }
            return this
        }
    }

    companion object {
        internal fun createRoomListQuery(
            params: Params,
            commandSender: CommandSender,
            roomManager: RoomManager
        ): RoomListQuery {
            return RoomListQuery(params, commandSender, roomManager)
        }
    }
}
