/*
 * Reply carrying the created room. The room stays null when the body has no "room" key.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CreateRoomResponse : ApiResponse {
    @SerializedName("room")
    val room: RoomObject? = null
}
