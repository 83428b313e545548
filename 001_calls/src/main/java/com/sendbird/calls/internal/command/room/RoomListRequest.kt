/*
 * Builds the paged GET of the room list, requesting one page per call and parsing it into
 * RoomListResponse.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.util.urlEncodeUTF8

/**
 * A GET: the payload is the query string; a null token is left out.
 */
internal class RoomListRequest(
    private val limit: Int,
    private val token: String?
) : RoomRequest(), Respondable<RoomListResponse> {
    override val url: String = "/v1/rooms"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true
    /**
     * Rebuilt on each read. For example, limit 20 with a null token gives "limit=20"; with a
     * token, "&token=" followed by its urlEncodeUTF8 form is appended.
     */
    override val payload: String
        get() = "limit=$limit" + (token?.let { "&token=${it.urlEncodeUTF8()}" } ?: "")

    override val responseClass: Class<*>
        get() = RoomListResponse::class.java
}
