/*
 * Starting state for a peer connection: whichever of createOffer or setOffer comes first decides
 * whether the client becomes the offering or the answering side.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionIdleState : PeerConnectionState() {

    override val stateName: String = PeerConnectionIdleState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun createOffer(context: PeerConnectionClient) {
        super.createOffer(context)
        // The offer is started before the switch, so the offering state then waits only for the
        // answer.
        context.peerConnection.createOffer(false)
        context.changeState(PeerConnectionOfferingState())
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.peerConnection.setRemoteDescription(sdp)
        context.changeState(PeerConnectionAnsweringState())
    }
}
