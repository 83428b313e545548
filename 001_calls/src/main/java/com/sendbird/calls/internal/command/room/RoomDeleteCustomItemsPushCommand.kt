/*
 * Room event pushed after custom items are deleted. It carries which keys were removed, the
 * remaining map, and when the change happened.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomDeleteCustomItemsPushCommand : RoomPushCommand() {
    @SerializedName("deleted_keys")
    val deletedKeys: List<String>? = null

    /**
     * The full map after the deletion.
     */
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    /**
     * Zero when the push lacks "affected_at"; the lists and map stay null when absent.
     */
    @SerializedName("affected_at")
    val affectedAt: Long = 0L
}
