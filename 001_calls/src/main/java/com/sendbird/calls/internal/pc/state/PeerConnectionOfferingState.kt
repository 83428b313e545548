/*
 * Waits for the remote answer after this side has offered; ICE success leads to the connected
 * state, and ICE failure closes the connection with no restart attempt.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionOfferingState : PeerConnectionState() {

    override val stateName: String = PeerConnectionOfferingState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setAnswer(context, sdp)
        // Only the remote description is set here; the state changes later, on the ICE callback,
        // not on the answer itself.
        context.peerConnection.setRemoteDescription(sdp)
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        super.onIceFailed(context)
        context.changeState(PeerConnectionClosedState())
    }
}
