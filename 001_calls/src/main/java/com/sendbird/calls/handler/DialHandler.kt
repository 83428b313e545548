/*
 * Callback with the dialed call on success, or an exception on failure.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall
import com.sendbird.calls.SendBirdException

fun interface DialHandler {
    fun onResult(call: DirectCall?, e: SendBirdException?)
}
