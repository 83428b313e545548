package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Read from {"error": true, "code", "message", "request_id"}; request_id is absent over REST.
 */
internal class ErrorResponse(
    @SerializedName("request_id") override val requestId: String = "",
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String? = null,
) : WebSocketResponse
