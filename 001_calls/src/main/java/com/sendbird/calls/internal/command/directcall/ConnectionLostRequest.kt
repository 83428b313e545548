/*
 * Connection-lost end request. Its body is BaseEndRequest's call_id object, and its reply is
 * parsed as ConnectionLostResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable

internal class ConnectionLostRequest(callId: String) : BaseEndRequest(Constants.TYPE_CONNECTION_LOST, callId), Respondable<ConnectionLostResponse> {
    override val responseClass: Class<*>
        get() = ConnectionLostResponse::class.java
}
