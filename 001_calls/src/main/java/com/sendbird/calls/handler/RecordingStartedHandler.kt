/*
 * Callback with the started recording's id, or an exception on failure.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

fun interface RecordingStartedHandler {
    fun onResult(recordingId: String?, e: SendBirdException?)
}
