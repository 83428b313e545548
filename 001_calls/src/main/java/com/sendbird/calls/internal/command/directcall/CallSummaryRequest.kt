/*
 * Posts a call summary over HTTP with a session token. The path is built from the summary's call
 * id, and the JSON body is built by CallSummary.toJson(). No Respondable is implemented, so no
 * reply type is declared.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiRequest
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.directcall.CallSummary
import com.sendbird.calls.internal.util.urlEncodeUTF8

/**
 * Sent at the end of a call without a handler; the body is CallSummary.toJson().
 */
internal class CallSummaryRequest(
    private val callSummary: CallSummary
) : ApiRequest {
    /**
     * A null callId is replaced by an empty string before urlEncodeUTF8, so the getter never
     * throws on a missing id.
     */
    override val url: String
        get() = "/v1/direct_calls/${(callSummary.callId ?: "").urlEncodeUTF8()}/summary"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    /**
     * The body is serialized again on every read of payload.
     */
    override val payload: String
        get() = CommandFactory.gson.toJson(callSummary.toJson())
}
