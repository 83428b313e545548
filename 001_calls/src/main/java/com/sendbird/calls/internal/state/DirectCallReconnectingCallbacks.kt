/*
 * Two function objects that each take a decompressed SDP and apply it to the direct call as a
 * remote offer. One takes the peer connection id from the reconnecting state's stored offer, the
 * other from a received offer command. A null SDP is ignored by both.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import org.webrtc.SessionDescription

/**
 * Applies the offer carried into the reconnecting state once its SDP is decompressed.
 */
internal class OnCreateCallback(
    private val context: DirectCallStateManager,
    private val state: DirectCallReconnectingState
) : (String?) -> Unit {
    override fun invoke(sdp: String?) {
        sdp ?: return
        context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, sdp, state.offer?.peerConnectionId)
    }
}

/**
 * Applies an offer received while reconnecting once its SDP is decompressed.
 */
internal class OfferReceivedCallback(
    private val context: DirectCallStateManager,
    private val command: OfferPushCommand
) : (String?) -> Unit {
    override fun invoke(sdp: String?) {
        sdp ?: return
        context.directCall.setRemoteDescription(SessionDescription.Type.OFFER, sdp, command.peerConnectionId)
    }
}
