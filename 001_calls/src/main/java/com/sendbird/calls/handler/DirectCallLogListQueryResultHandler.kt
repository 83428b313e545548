/*
 * Callback with a page of direct call logs, or an exception on failure.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.SendBirdException

fun interface DirectCallLogListQueryResultHandler {
    fun onResult(directCallLogs: List<DirectCallLog>?, e: SendBirdException?)
}
