/*
 * Cancel-type end request. It sends only call_id through BaseEndRequest, and its reply is parsed
 * as CancelResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class CancelRequest(callId: String) : BaseEndRequest(Constants.TYPE_CANCEL, callId), Respondable<CancelResponse> {
    override val responseClass: Class<*>
        get() = CancelResponse::class.java
}
