/*
 * Sends a call's id as a SignalingRequest with a null peerConnectionId. It does not override
 * isAckRequired, so it keeps the default of true, and its reply is parsed as AliveResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AliveRequest(
    private val callId: String
) : SignalingRequest(Constants.TYPE_ALIVE, null), Respondable<AliveResponse> {
    override val dataObject: JsonObject
        get() = JsonObject().apply { addProperty("call_id", callId) }

    override val responseClass: Class<*>
        get() = AliveResponse::class.java
}
