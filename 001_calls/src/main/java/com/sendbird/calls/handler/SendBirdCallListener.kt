/*
 * Listener for incoming call events, meant to be subclassed.
 */
package com.sendbird.calls.handler

import com.sendbird.calls.DirectCall

abstract class SendBirdCallListener {
    /**
     * An incoming call starts ringing.
     */
    abstract fun onRinging(call: DirectCall)
}
