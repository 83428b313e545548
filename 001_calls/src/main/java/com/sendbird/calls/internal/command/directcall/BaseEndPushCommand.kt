/*
 * Gives the shared shape of the end-type pushes. Cancel, decline, end, no-answer, timeout,
 * connection-lost and unknown-end subclasses add no fields, so they differ only by class. callLog
 * is null when omitted.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallLog
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * The other side ended the call; also accepted from FCM and webhooks.
 */
internal abstract class BaseEndPushCommand : DirectCallPushCommand(), FcmPushCommand {
    @SerializedName("call_log")
    val callLog: DirectCallLog? = null
}
