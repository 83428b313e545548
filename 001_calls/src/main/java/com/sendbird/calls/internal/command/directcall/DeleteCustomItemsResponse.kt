/*
 * Reply to DeleteCustomItemsRequest. It has the same three fields as DeleteCustomItemsPushCommand:
 * the map is null when absent, and affectedAt is 0 when absent.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DeleteCustomItemsResponse : ApiResponse {
    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    @SerializedName("deleted_keys")
    val deletedKeys: List<String>? = null

    @SerializedName("affected_at")
    val affectedAt: Long = 0L
}
