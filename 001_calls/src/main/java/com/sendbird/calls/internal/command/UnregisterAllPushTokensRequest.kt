/*
 * Removes all of a user's push tokens with a DELETE on the same path that registration posts to.
 * The body comes from getEmptyJson(), computed once at construction, and the reply is read as
 * UnregisterAllPushTokensResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.getEmptyJson
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class UnregisterAllPushTokensRequest(
    private val userId: String
) : ApiRequest, Respondable<UnregisterAllPushTokensResponse> {
    override val url: String
        get() = "/v1/users/${userId.urlEncodeUTF8()}/push/fcm_voip"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.DELETE
    override val isSessionTokenRequired: Boolean = true
    override val payload: String = getEmptyJson()

    override val responseClass: Class<*>
        get() = UnregisterAllPushTokensResponse::class.java
}
