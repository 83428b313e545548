/*
 * Sends the candidates to remove for a call as a SignalingRequest. Like CandidateRequest, it turns
 * off the ack and declares no reply.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

internal class RemoveCandidatesRequest(
    private val callId: String,
    private val candidates: List<Candidate>,
    peerConnectionId: String? = null
) : SignalingRequest(Constants.TYPE_REMOVE_CANDIDATE, peerConnectionId) {
    /**
     * Overrides the SignalingRequest default of true.
     */
    override fun isAckRequired(): Boolean = false

    override val dataObject: JsonObject
        get() = JsonObject().apply {
            addProperty("call_id", callId)
            // The whole list becomes a JSON array through the shared gson; an empty list gives
            // "candidates":[].
            add("candidates", CommandFactory.gson.toJsonTree(candidates))
            addNullable("peer_connection_id", peerConnectionId)
        }
}
