/*
 * Holds a signaling push listing the candidates to remove; the list is null when absent.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class RemoveCandidatesPushCommand : SignalingPushCommand() {
    @SerializedName("candidates")
    val candidates: List<Candidate>? = null
}
