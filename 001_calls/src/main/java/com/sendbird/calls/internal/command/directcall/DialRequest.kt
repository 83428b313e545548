/*
 * Starts a call to calleeId over the web socket as a DirectCallRequest, and its reply is parsed as
 * DialResponse. The data object is rebuilt on every read.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.command.Respondable
import com.sendbird.calls.internal.util.toJsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class DialRequest(
    private val calleeId: String,
    private val isVideoCall: Boolean,
    private val customItems: Map<String, String>?
) : DirectCallRequest(Constants.CALL, Constants.TYPE_DIAL), Respondable<DialResponse> {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("callee_id", calleeId)
            addProperty("is_video_call", isVideoCall)
            // Null customItems leaves out the key entirely. An empty map still adds custom_items,
            // converted with toJsonObject.
            customItems?.let { add("custom_items", it.toJsonObject()) }
        }

    override val responseClass: Class<*>
        get() = DialResponse::class.java
}
