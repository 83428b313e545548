/*
 * Registers a push token for a user with a POST whose body holds the token and the is_unique flag.
 * The user id is URL-encoded into the path, and the reply is read as RegisterPushTokenResponse.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.util.urlEncodeUTF8
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RegisterPushTokenRequest(
    private val userId: String,
    private val pushToken: String,
    private val unique: Boolean
) : ApiRequest, Respondable<RegisterPushTokenResponse> {
    override val url: String
        get() = "/v1/users/${userId.urlEncodeUTF8()}/push/fcm_voip"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String
        get() = JsonObject().apply {
            addProperty("token", pushToken)
            addProperty("is_unique", unique)
        }.let { CommandFactory.gson.toJson(it) }

    override val responseClass: Class<*>
        get() = RegisterPushTokenResponse::class.java
}
