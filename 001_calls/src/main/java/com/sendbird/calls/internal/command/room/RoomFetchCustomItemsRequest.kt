/*
 * Builds the GET that reads all of a room's custom items into RoomFetchCustomItemsResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest

internal class RoomFetchCustomItemsRequest(roomId: String) : RoomRequest(), Respondable<RoomFetchCustomItemsResponse> {
    override val url: String = "/v1/rooms/${roomId}/custom_items"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true
    /**
     * Empty payload. The same path takes PUT in RoomUpdateCustomItemsRequest and DELETE in
     * RoomDeleteCustomItemsRequest.
     */
    override val payload: String = ""

    override val responseClass: Class<*>
        get() = RoomFetchCustomItemsResponse::class.java
}
