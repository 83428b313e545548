/*
 * Builds the PUT that tells the server whether a participant's video is on. The reply is parsed
 * into ParticipantVideoChangedResponse, which holds the participant as updated.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class ParticipantVideoChangedRequest(
    roomId: String,
    participantId: String,
    private val isVideoEnabled: Boolean
) : RoomRequest(), Respondable<ParticipantVideoChangedResponse> {
    /**
     * Shares its path with ExitRoomRequest and the audio PUT; the method and body tell them apart.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * Rebuilt on each read. For example, true gives {"is_video_on":true}, serialized with
     * CommandFactory.gson.
     */
    override val payload: String
        get() = JsonObject().apply { addProperty("is_video_on", isVideoEnabled) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = ParticipantVideoChangedResponse::class.java
}
