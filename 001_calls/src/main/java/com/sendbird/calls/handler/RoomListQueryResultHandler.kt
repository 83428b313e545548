/*
 * Callback with a page of rooms; RoomListQuery passes null rooms when it reports an error.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.Room
import com.sendbird.calls.SendBirdException

fun interface RoomListQueryResultHandler {
    fun onResult(rooms: List<Room>?, e: SendBirdException?)
}
