/*
 * Lists one user's call logs page by page through an HTTP GET. The payload is a query string, not
 * JSON, and the reply is parsed as DirectCallLogListResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallEndResult
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.urlEncodeUTF8

/**
 * A GET: the payload is the query string; a null filter or token is left out.
 */
internal class DirectCallLogListRequest(
    private val userId: String,
    private val myRole: DirectCallUserRole?,
    private val endResults: List<DirectCallEndResult>?,
    private val limit: Int,
    private val token: String?
) : ApiRequest, Respondable<DirectCallLogListResponse> {
    /**
     * The user id goes through urlEncodeUTF8 before it is placed in the path.
     */
    override val url: String
        get() = "/v1/users/${userId.urlEncodeUTF8()}/direct_calls/logs"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.GET
    override val isSessionTokenRequired: Boolean = true
    /**
     * limit always comes first. The others follow in a fixed order and only when non-null. The
     * role is written with its toString() and not encoded. The end results are joined with commas,
     * and that whole string, commas included, goes through urlEncodeUTF8 as one value. Example:
     * limit 20 with only token t gives "limit=20&token=" plus the encoded t.
     */
    override val payload: String
        get() = listOfNotNull(
            "limit=$limit",
            token?.let { "token=${it.urlEncodeUTF8()}" },
            myRole?.let { "my_role=$it" },
            endResults?.let { results -> "end_results=" + results.joinToString(",").urlEncodeUTF8() }
        ).joinToString("&")

    override val responseClass: Class<*>
        get() = DirectCallLogListResponse::class.java
}
