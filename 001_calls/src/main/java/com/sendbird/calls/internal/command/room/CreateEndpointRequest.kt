/*
 * Builds the POST that creates a media endpoint for one participant in a room. It sends the local
 * SDP offer and the audio and video directions as JSON, and the reply is parsed into
 * CreateEndpointResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.Locale

/**
 * Directions go out as lower-case names, e.g. "send_only".
 */
internal class CreateEndpointRequest(
    roomId: String,
    participantId: String,
    private val offerSdp: String,
    private val audioDirection: Direction,
    private val videoDirection: Direction
) : RoomRequest(), Respondable<CreateEndpointResponse> {
    /**
     * The room and participant ids go into the path as given, with no encoding applied.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}/endpoints"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * Rebuilt on every read from the constructor fields and serialized with the shared
     * CommandFactory.gson, so key names must match what the server expects.
     */
    override val payload: String
        get() = JsonObject().apply {
            addProperty("sdp", offerSdp)
            addProperty("audio_direction", audioDirection.name.lowercase(Locale.US))
            addProperty("video_direction", videoDirection.name.lowercase(Locale.US))
        }.let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = CreateEndpointResponse::class.java
}
