/*
 * Sends the local audio flag for a call as a DirectCallRequest. The class implements no
 * Respondable, so it declares no typed reply to parse.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class AudioStatusRequest(
    private val callId: String,
    private val isAudioEnabled: Boolean
) : DirectCallRequest(Constants.COMM, Constants.TYPE_AUDIO) {
    /**
     * Example: for call c1 with audio off, the getter gives
     * {"call_id":"c1","is_audio_enabled":false}, built anew on each read.
     */
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            addProperty("is_audio_enabled", isAudioEnabled)
        }
}
