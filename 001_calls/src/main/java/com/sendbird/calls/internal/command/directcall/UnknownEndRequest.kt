/*
 * Unknown-end request. It sends only call_id, and its reply is parsed as UnknownEndResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class UnknownEndRequest(callId: String) : BaseEndRequest(Constants.TYPE_UNKNOWN_END, callId), Respondable<UnknownEndResponse> {
    override val responseClass: Class<*>
        get() = UnknownEndResponse::class.java
}
