/*
 * Builds the DELETE on a room's custom items, naming the keys to remove in a JSON body. The reply
 * is parsed into RoomDeleteCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Null keys delete every item: the body is then {}.
 */
internal class RoomDeleteCustomItemsRequest(
    roomId: String,
    private val customItemKeys: Set<String>?
) : RoomRequest(), Respondable<RoomDeleteCustomItemsResponse> {
    override val url: String = "/v1/rooms/${roomId}/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    /**
     * For example, keys {"a","b"} give {"keys":["a","b"]}. An empty set still sends "keys":[],
     * which differs from null, where the key is left out entirely.
     */
    override val payload: String
        get() = JsonObject().apply { customItemKeys?.let { add("keys", CommandFactory.gson.toJsonTree(it)) } }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = RoomDeleteCustomItemsResponse::class.java
}
