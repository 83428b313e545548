/*
 * Sends a call's recording status, and optionally its recording type, as a DirectCallRequest. It
 * implements no Respondable, so no typed reply is declared. The data object is rebuilt on every
 * read.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.command.DirectCallRequest
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Status and type go out in their lower-case toString() forms, equal to their serialized names.
 */
internal class RecordingStatusRequest(
    private val callId: String,
    private val recordingStatus: RecordingStatus,
    private val recordingType: RecordingOptions.RecordingType?
) : DirectCallRequest(Constants.COMM, Constants.TYPE_RECORDING) {
    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            // recordingStatus is non-null, so this key is always present.
            addProperty("recording_status", recordingStatus.toString())
            // A null recordingType stays null through ?.toString() and is handed to addNullable
            // together with its key.
            addNullable("recording_type", recordingType?.toString())
        }
}
