/*
 * Gives the reply shape shared by all end-type requests; no subclass adds fields. Missing ids stay
 * empty strings and a missing log stays null. OtherDeviceDeclinedPushCommand copies callId and
 * callLog out of a DeclineResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.command.WebSocketResponse
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The ack of an end request, carrying the call's log.
 */
internal abstract class BaseEndResponse : WebSocketResponse, ApiResponse {
    @SerializedName("request_id")
    override val requestId: String = ""

    @SerializedName("call_id")
    val callId: String = ""

    @SerializedName("call_log")
    val callLog: DirectCallLog? = null
}
