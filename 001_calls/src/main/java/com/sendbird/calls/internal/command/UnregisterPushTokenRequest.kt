/*
 * Describes a session-authenticated DELETE that removes one push token for one user. The body is
 * an empty JSON object, and the reply is parsed as UnregisterPushTokenResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.ApiRequest.HttpRequestMethod
import com.sendbird.calls.internal.util.getEmptyJson
import com.sendbird.calls.internal.util.urlEncodeUTF8

internal class UnregisterPushTokenRequest(
    private val userId: String,
    private val pushToken: String): ApiRequest, Respondable<UnregisterPushTokenResponse> {

    override val isSessionTokenRequired: Boolean = true

    /**
     * The user id is passed through urlEncodeUTF8 before it becomes a path segment.
     */
    override val url: String
        get() = "/v1/users/${ userId.urlEncodeUTF8() }/push/fcm_voip/$pushToken"

    override val method: HttpRequestMethod
        get() = HttpRequestMethod.DELETE

    override val payload: String = getEmptyJson()

    override val responseClass: Class<*>
        get() = UnregisterPushTokenResponse::class.java
}
