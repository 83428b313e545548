/*
 * Holds a room as Gson reads it. Absent fields fall back to empty strings, zero Long timestamps,
 * state OPEN and an empty participant list, while type and custom items stay null.
 */
package com.sendbird.calls.internal.model.room

import com.sendbird.calls.RoomState
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomObject(
    @SerializedName("room_id") val roomId: String = "",
    @SerializedName("created_at") val createdAt: Long = 0L,
    @SerializedName("created_by") val createdBy: String = "",
    @SerializedName("state") val state: RoomState = RoomState.OPEN,
    @SerializedName("type") val roomType: String? = null,
    @SerializedName("updated_at") val updatedAt: Long = 0L,
    @SerializedName("deleted_by") val deletedBy: String = "",
    @SerializedName("participants") val participants: List<ParticipantObject> = listOf(),
    @SerializedName("custom_items") val customItems: Map<String, String>? = null
)
