/*
 * Makes an HTTP POST on a room endpoint, built as a RoomRequest that needs a session token. The
 * path names the room, the participant and the endpoint. The body names the target participant,
 * and the reply is parsed as AttachEndpointResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Asks the server to feed a receive endpoint with the stream of [targetParticipantId].
 */
internal class AttachEndpointRequest(
    roomId: String,
    participantId: String,
    endpointId: String,
    private val targetParticipantId: String
) : RoomRequest(), Respondable<AttachEndpointResponse> {
    /**
     * Built once at construction and not in a getter. The three ids are put into the path exactly
     * as passed, with no urlEncodeUTF8 call.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}/endpoints/${endpointId}/attach"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * Example: target p2 gives {"target_participant_id":"p2"}. The object is rebuilt and
     * serialized on every read.
     */
    override val payload: String
        get() = JsonObject().apply { addProperty("target_participant_id", targetParticipantId) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = AttachEndpointResponse::class.java
}
