/*
 * Callback whose single argument is null on success and holds the error otherwise.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

fun interface CompletionHandler {
    fun onResult(e: SendBirdException?)
}
