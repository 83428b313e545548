/*
 * Collects the settings for a call to one callee whose id is fixed at construction; each setter
 * writes one field and returns this for chaining, and unset fields keep their defaults: audio
 * only, default call and chat options, no custom items, no hold.
 */
package com.sendbird.calls

class DialParams(internal val calleeId: String) {
    internal var isVideoCall: Boolean = false
    internal var callOptions: CallOptions = CallOptions()
    internal var customItems: Map<String, String>? = null
    internal var sendBirdChatOptions: SendBirdChatOptions = SendBirdChatOptions()
    internal var holdActiveCall: Boolean = false

    fun setVideoCall(isVideoCall: Boolean): DialParams {
        this.isVideoCall = isVideoCall
        return this
    }

    fun setCallOptions(callOptions: CallOptions): DialParams {
        this.callOptions = callOptions
        return this
    }

    /**
     * Null is accepted and replaces any items set earlier.
     */
    fun setCustomItems(customItems: Map<String, String>?): DialParams {
        this.customItems = customItems
        return this
    }

    fun setSendBirdChatOptions(sendBirdChatOptions: SendBirdChatOptions): DialParams {
        this.sendBirdChatOptions = sendBirdChatOptions
        return this
    }

    fun setHoldActiveCall(holdActiveCall: Boolean): DialParams {
        this.holdActiveCall = holdActiveCall
        return this
    }
}
