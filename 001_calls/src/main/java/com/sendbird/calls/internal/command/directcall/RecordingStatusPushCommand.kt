/*
 * Push holding the remote recording status; the status is null when the JSON omits it.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.RecordingStatus
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RecordingStatusPushCommand : DirectCallPushCommand() {
    @SerializedName("recording_status")
    val recordingStatus: RecordingStatus? = null
}
