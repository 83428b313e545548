/*
 * Holds the reply to a push-token removal call. Gson fills the user and the push type from the
 * "user" and "type" keys.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class UnregisterAllPushTokensResponse : ApiResponse {
    @SerializedName("user")
    var currentUser: User? = null
        private set

    @SerializedName("type")
    var pushType: String? = null
        private set
}
