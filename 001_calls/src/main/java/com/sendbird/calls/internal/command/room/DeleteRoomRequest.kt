/*
 * Builds the DELETE for a whole room by id, sending a getEmptyJson body, and parses the reply into
 * DeleteRoomResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.getEmptyJson

internal class DeleteRoomRequest(roomId: String) : RoomRequest(), Respondable<DeleteRoomResponse> {
    /**
     * Same path as FetchRoomRequest; only the method differs.
     */
    override val url: String = "/v1/rooms/${roomId}"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()

    override val responseClass: Class<*>
        get() = DeleteRoomResponse::class.java
}
