package com.sendbird.calls.internal.command

import com.sendbird.calls.User
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RegisterPushTokenResponse : ApiResponse {
    @SerializedName("user")
    val currentUser: User? = null

    @SerializedName("token")
    val pushToken: String? = null
}
