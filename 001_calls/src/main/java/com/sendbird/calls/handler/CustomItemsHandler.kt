/*
 * Callback with the custom items and the affected keys, or an exception.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.SendBirdException

fun interface CustomItemsHandler {
    fun onResult(customItems: Map<String, String>?, affectedKeys: List<String>?, e: SendBirdException?)
}
