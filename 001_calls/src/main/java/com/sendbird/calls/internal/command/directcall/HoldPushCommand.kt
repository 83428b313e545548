/*
 * Push holding the remote hold flag.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The remote user put the call on hold or took it off.
 */
internal class HoldPushCommand : DirectCallPushCommand() {
    /**
     * Defaults to false, so a missing flag reads as not on hold.
     */
    @SerializedName("is_on_hold")
    val isOnHold: Boolean = false
}
