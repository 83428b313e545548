/*
 * End-type request. It sends only call_id, and its reply is parsed as EndResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class EndRequest(callId: String) : BaseEndRequest(Constants.TYPE_END, callId), Respondable<EndResponse> {
    override val responseClass: Class<*>
        get() = EndResponse::class.java
}
