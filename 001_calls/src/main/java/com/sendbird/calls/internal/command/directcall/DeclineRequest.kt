/*
 * Decline-type end request. It sends only call_id, and its reply is parsed as DeclineResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class DeclineRequest(callId: String) : BaseEndRequest(Constants.TYPE_DECLINE, callId), Respondable<DeclineResponse> {
    override val responseClass: Class<*>
        get() = DeclineResponse::class.java
}
