/*
 * Room operations the room manager needs beyond the public room: delivering pushes, applying
 * fetched snapshots and checking whether the room is entered.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.Room
import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.RoomObject

internal interface RoomInternal : Room {
    fun onEvent(command: RoomPushCommand)
    fun update(roomObject: RoomObject)
    fun isEntered(): Boolean
}
