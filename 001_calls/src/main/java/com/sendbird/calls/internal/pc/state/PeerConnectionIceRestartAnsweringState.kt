/*
 * Handles the answering side of an ICE restart: any offer passed in is applied as the remote
 * description on entry, and the state moves to connected once ICE connects.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionIceRestartAnsweringState(val offer: SessionDescription?) : PeerConnectionState() {

    override val stateName: String = PeerConnectionIceRestartAnsweringState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        // A null offer means none has arrived yet; a later setOffer call on this state applies it
        // instead.
        if (offer != null) {
            setOffer(context, offer)
        }
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.peerConnection.setRemoteDescription(sdp)
    }
}
