/*
 * Callback with the requested room on success, or an exception on failure.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.Room
import com.sendbird.calls.SendBirdException

fun interface RoomHandler {
    fun onResult(room: Room?, e: SendBirdException?)
}
