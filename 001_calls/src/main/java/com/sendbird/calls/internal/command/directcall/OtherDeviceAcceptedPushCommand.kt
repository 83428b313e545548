/*
 * Can be parsed from JSON, or built in code with just a call id.
 */
package com.sendbird.calls.internal.command.directcall

internal class OtherDeviceAcceptedPushCommand() : DirectCallPushCommand() {
    constructor(callId: String) : this() {
        this.callId = callId
    }
}
