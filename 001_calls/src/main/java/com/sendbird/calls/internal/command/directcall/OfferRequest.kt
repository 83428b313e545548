package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Builds the offer signaling message of a direct call. The superclass gets TYPE_OFFER and the peer
 * connection id, and dataObject adds the call id and SDP.
 */
internal class OfferRequest(
        private val callId: String,
        private val sdp: String,
        peerConnectionId: String? = null) : SignalingRequest(Constants.TYPE_OFFER, peerConnectionId) {

    /**
     * Returns the private flag below, which starts false and is never changed in this class, so no
     * acknowledgement is requested.
     */
    override fun isAckRequired(): Boolean {
        return isAckRequired
    }

    private var isAckRequired = false

    override val dataObject: JsonObject
        get() {
            val json = JsonObject()
            json.addProperty("call_id", this.callId)
            json.addProperty("sdp", this.sdp)

            json.addNullable("peer_connection_id", this.peerConnectionId)
            return json
        }
}
