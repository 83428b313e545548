/*
 * Gives the common base for the end-type requests. Each subclass passes its own type constant and
 * reuses this call_id body.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * A request that ends a call; the server answers with the matching BaseEndResponse.
 */
internal abstract class BaseEndRequest(
    type: String,
    val callId: String
) : DirectCallRequest(Constants.CALL, type) {
    /**
     * TimeoutRequest adds its reason to super.dataObject. That works only because this getter
     * returns a new object on each read.
     */
    override val dataObject: JsonObject
        get() = JsonObject().apply { addProperty("call_id", callId) }
}
