/*
 * Describes a session-authenticated POST to a room's participants path that carries the requested
 * audio and video states. The reply is parsed as EnterRoomResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class EnterRoomRequest(
    roomId: String,
    internal val isAudioOn: Boolean,
    internal val isVideoOn: Boolean
): RoomRequest(), Respondable<EnterRoomResponse> {

    /**
     * The path is built once at construction. roomId is used only here and is not kept as a field.
     */
    override val url: String = "/v1/rooms/${roomId}/participants"

    override val method: ApiRequest.HttpRequestMethod
        get() = ApiRequest.HttpRequestMethod.POST

    override val isSessionTokenRequired: Boolean = true

    override val payload: String
        get() {
            val json = JsonObject()
            json.addProperty("is_audio_on", isAudioOn)
            json.addProperty("is_video_on", isVideoOn)
            return CommandFactory.gson.toJson(json)
        }

    override val responseClass: Class<*>
        get() = EnterRoomResponse::class.java
}
