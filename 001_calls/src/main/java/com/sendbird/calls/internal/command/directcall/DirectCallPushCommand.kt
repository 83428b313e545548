/*
 * Gives the base of every direct-call push. The message id and call id default to empty strings.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.PushCommand
import com.sendbird.calls.internal.command.Sequential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * Base of the direct-call pushes: ordered per call by sequence_number (-1 when absent).
 */
internal abstract class DirectCallPushCommand : PushCommand, Sequential {
    @SerializedName("message_id")
    override val messageId: String = ""

    /**
     * The setter is protected so that subclasses built in code, not parsed, can fill it in, as the
     * two other-device pushes do.
     */
    @SerializedName("call_id")
    var callId: String = ""
        protected set

    @SerializedName("sequence_number")
    override val sequenceNumber: Int = -1

    /**
     * The ordering key is the call id, so pushes are sequenced per call.
     */
    override val identifier: String
        get() = callId
}
