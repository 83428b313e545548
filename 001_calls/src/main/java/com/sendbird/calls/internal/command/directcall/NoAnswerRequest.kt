/*
 * No-answer end request. It sends only call_id, and its reply is parsed as NoAnswerResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class NoAnswerRequest(callId: String) : BaseEndRequest(Constants.TYPE_NO_ANSWER, callId), Respondable<NoAnswerResponse> {
    override val responseClass: Class<*>
        get() = NoAnswerResponse::class.java
}
