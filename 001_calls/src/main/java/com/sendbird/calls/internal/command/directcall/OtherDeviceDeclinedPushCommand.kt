/*
 * Builds the push from an already parsed DeclineResponse, taking over its call log and call id.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallLog

/**
 * Made on replay when another client of this user declined the call.
 */
internal class OtherDeviceDeclinedPushCommand(declineResponse: DeclineResponse) : DirectCallPushCommand() {
    val callLog: DirectCallLog? = declineResponse.callLog

    /**
     * callId's setter is protected in DirectCallPushCommand, so it is assigned here rather than
     * passed to the super constructor.
     */
    init {
        callId = declineResponse.callId
    }
}
