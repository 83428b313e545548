/*
 * Holds the reply to removing one push token. Gson fills the user and the token string from the
 * "user" and "token" keys.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class UnregisterPushTokenResponse : ApiResponse {
    @SerializedName("user")
    var currentUser: User? = null
        private set

    @SerializedName("token")
    var pushToken: String? = null
        private set
}
