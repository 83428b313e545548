/*
 * Describes the login API call: a POST to the user's URL-encoded login path, sent without a
 * session token. Its JSON body carries the app id and an optional access token, and the reply is
 * read as AuthenticateResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AuthenticateRequest(
    private val appId: String,
    private val userId: String,
    private val accessToken: String?,
) : ApiRequest, Respondable<AuthenticateResponse> {
    override val url: String
        get() = "/v1/users/${userId.urlEncodeUTF8()}/login"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = false
    override val payload: String
        get() {
            return JsonObject().apply {
                addProperty("app_id", appId)
                // A null token leaves the access_token key out instead of sending a JSON null.
                accessToken?.let {
                    addProperty("access_token", it)
                }
            }.let { CommandFactory.gson.toJson(it) }
        }

    override val responseClass: Class<*>
        get() = AuthenticateResponse::class.java
}
