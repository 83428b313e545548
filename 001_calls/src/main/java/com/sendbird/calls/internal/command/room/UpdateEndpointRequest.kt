/*
 * Builds the PUT that sends a new SDP offer for an existing endpoint of a participant. The reply,
 * parsed into UpdateEndpointResponse, carries the answer SDP.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class UpdateEndpointRequest(
    roomId: String,
    participantId: String,
    endpointId: String,
    private val offerSdp: String
) : RoomRequest(), Respondable<UpdateEndpointResponse> {
    /**
     * Same path as DeleteEndpointRequest; the PUT method with an sdp body selects the update.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}/endpoints/${endpointId}"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * Only "sdp" is sent; unlike CreateEndpointRequest, no audio or video direction goes with it.
     */
    override val payload: String
        get() = JsonObject().apply { addProperty("sdp", offerSdp) }.let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = UpdateEndpointResponse::class.java
}
