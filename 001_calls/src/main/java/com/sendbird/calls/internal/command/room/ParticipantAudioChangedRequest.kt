/*
 * Builds the PUT that tells the server whether a participant's audio is on. The reply is parsed
 * into ParticipantAudioChangedResponse, which holds the participant as updated.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class ParticipantAudioChangedRequest(
    roomId: String,
    participantId: String,
    private val isAudioEnabled: Boolean
) : RoomRequest(), Respondable<ParticipantAudioChangedResponse> {
    /**
     * Shares its path with ExitRoomRequest and the video PUT; the method and body tell them apart.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.PUT
    override val isSessionTokenRequired: Boolean = true
    /**
     * Rebuilt on each read. For example, false gives {"is_audio_on":false}, serialized with
     * CommandFactory.gson.
     */
    override val payload: String
        get() = JsonObject().apply { addProperty("is_audio_on", isAudioEnabled) }
            .let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = ParticipantAudioChangedResponse::class.java
}
