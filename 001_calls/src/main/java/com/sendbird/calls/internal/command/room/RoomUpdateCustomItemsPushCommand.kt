/*
 * Room event pushed after custom items change. It carries the changed keys, the full map
 * afterward, and the change time.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RoomUpdateCustomItemsPushCommand : RoomPushCommand() {
    @SerializedName("updated_keys")
    val updatedKeys: List<String>? = null

    /**
     * The full map after the update.
     */
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    /**
     * Zero when the push lacks "affected_at"; the list and map stay null when absent.
     */
    @SerializedName("affected_at")
    val affectedAt: Long = 0L
}
