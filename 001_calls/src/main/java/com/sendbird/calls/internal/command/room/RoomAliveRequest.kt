/*
 * Builds the POST to a participant's alive path. It sends a getEmptyJson body and expects a reply
 * with no fields.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class RoomAliveRequest(
    roomId: String,
    participantId: String
) : RoomRequest(), Respondable<RoomAliveResponse> {
    /**
     * Addressed by both room id and participant id, so each participant is reported on its own.
     */
    override val url: String = "/v1/rooms/${roomId}/participants/${participantId}/alive"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()

    override val responseClass: Class<*>
        get() = RoomAliveResponse::class.java
}
