/*
 * Puts a call on hold or takes it off, using a DirectCallRequest whose reply is parsed as
 * HoldResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class HoldRequest(
    private val callId: String,
    private val isOnHold: Boolean
) : DirectCallRequest(Constants.CALL, Constants.TYPE_HOLD), Respondable<HoldResponse> {
    /**
     * Example: holding call c1 gives {"call_id":"c1","is_on_hold":true}. The object is rebuilt on
     * every read.
     */
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("is_on_hold", isOnHold)
        }

    override val responseClass: Class<*>
        get() = HoldResponse::class.java
}
