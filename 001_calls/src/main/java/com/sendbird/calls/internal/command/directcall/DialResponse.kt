/*
 * Reply to DialRequest. It describes the new call: its id, whether it is video, and both users,
 * each of which may be absent.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialResponse : WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    override val requestId: String = ""

    /**
     * Unlike the other replies, callId is nullable here, so callers must handle a reply with no
     * call id.
     */
    @SerializedName("call_id")
    val callId: String? = null

    @SerializedName("is_video_call")
    val isVideoCall: Boolean = false

    @SerializedName("caller")
    val caller: DirectCallUser? = null

    @SerializedName("callee")
    val callee: DirectCallUser? = null
}
