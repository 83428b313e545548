/*
 * Reply to HoldRequest. It holds only the request id, which is an empty string when absent.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class HoldResponse : WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    override val requestId: String = ""
}
