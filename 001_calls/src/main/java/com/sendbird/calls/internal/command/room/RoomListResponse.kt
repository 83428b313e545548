/*
 * One page of rooms, with the server's "next" token and "has_next" flag. Absent keys give an empty
 * list, null, and false.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomListResponse : ApiResponse {
    @SerializedName("rooms")
    val rooms: List<RoomObject> = listOf()

    @SerializedName("next")
    val nextToken: String? = null

    @SerializedName("has_next")
    val hasNext: Boolean = false
}
