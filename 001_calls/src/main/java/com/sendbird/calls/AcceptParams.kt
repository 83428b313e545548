/*
 * Builder-style options for accepting a call: each setter stores one value and returns the same
 * instance so calls chain.
 */
package com.sendbird.calls

class AcceptParams {
    internal var callOptions: CallOptions? = null
    internal var holdActiveCall: Boolean = false

    fun setCallOptions(callOptions: CallOptions): AcceptParams {
        this.callOptions = callOptions
        return this
    }

    fun setHoldActiveCall(holdActiveCall: Boolean) : AcceptParams {
        this.holdActiveCall = holdActiveCall
        return this
    }
}
