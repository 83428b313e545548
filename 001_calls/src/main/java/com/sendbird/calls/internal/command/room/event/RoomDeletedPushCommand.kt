/*
 * Room event that the room was deleted, carrying who deleted it and when. The values are an empty
 * string and zero if absent.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomDeletedPushCommand : RoomPushCommand() {
    @SerializedName("deleted_by")
    val deletedBy: String = ""

    @SerializedName("deleted_at")
    val deletedAt: Long = 0L
}
