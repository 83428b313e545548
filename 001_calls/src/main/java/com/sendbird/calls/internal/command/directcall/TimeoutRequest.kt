/*
 * Timeout-type end request with a reason. Its reply is parsed as TimeoutResponse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.util.Locale

internal class TimeoutRequest(
    callId: String,
    private val reason: Reason
) : BaseEndRequest(Constants.TYPE_TIMEOUT, callId), Respondable<TimeoutResponse> {
    /**
     * Sent in lower case, e.g. "offer_not_received".
     */
    enum class Reason { OFFER_NOT_RECEIVED, ANSWER_NOT_RECEIVED, WEBRTC_NOT_CONNECTED }

    /**
     * Adds the reason to the call_id object from BaseEndRequest. Locale.US keeps the result the
     * same whatever the device locale is. Example:
     * {"call_id":"c1","reason":"webrtc_not_connected"}.
     */
    override val dataObject: JsonObject
        get() = super.dataObject.apply { addProperty("reason", reason.name.lowercase(Locale.US)) }

    override val responseClass: Class<*>
        get() = TimeoutResponse::class.java
}
