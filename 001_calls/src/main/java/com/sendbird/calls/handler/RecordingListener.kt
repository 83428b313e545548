/*
 * Reports recording results for a call by recording id; a success includes the options used and an
 * output path that may be null.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.SendBirdException

abstract class RecordingListener {
    abstract fun onRecordingSucceeded(call: DirectCall, recordingId: String, options: RecordingOptions, outputFilePath: String?)

    abstract fun onRecordingFailed(call: DirectCall, recordingId: String, e: SendBirdException)
}
