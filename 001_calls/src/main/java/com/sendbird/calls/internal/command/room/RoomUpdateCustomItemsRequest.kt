/*
 * Builds the PUT that sets a room's custom items from a string map. The reply, parsed into
 * RoomUpdateCustomItemsResponse, lists the keys updated.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.toJsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RoomUpdateCustomItemsRequest(
    roomId: String,
    private val customItems: Map<String, String>
) : RoomRequest(), Respondable<RoomUpdateCustomItemsResponse> {
    override val url: String = "/v1/rooms/${roomId}/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * The map is wrapped under one key. For example, {"k":"v"} gives {"custom_items":{"k":"v"}},
     * converted with toJsonObject and serialized with CommandFactory.gson.
     */
    override val payload: String
        get() = JsonObject().apply { add("custom_items", customItems.toJsonObject()) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = RoomUpdateCustomItemsResponse::class.java
}
