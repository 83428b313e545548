/*
 * Builds the accept request for one call. Its data object holds only call_id, and responseClass
 * tells the sender to parse the reply as AcceptResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AcceptRequest(
    private val callId: String
) : DirectCallRequest(Constants.CALL, Constants.TYPE_ACCEPT), Respondable<AcceptResponse> {
    /**
     * The getter builds a new JsonObject on every read, so changing one result never affects the
     * next.
     */
    override val dataObject: JsonObject
        get() = JsonObject().apply { addProperty("call_id", callId) }

    override val responseClass: Class<*>
        get() = AcceptResponse::class.java
}
