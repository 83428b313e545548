/*
 * Entry tells the holder onPeerConnectionConnected. An ICE disconnect or failure moves to
 * PeerConnectionReconnectingState with no description, and a remote offer moves there carrying
 * that offer. Each handler runs the base handler first.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionConnectedState : PeerConnectionState() {

    /**
     * changeState skips re-entering this state, so the holder hears connected once per arrival.
     */
    override val stateName: String = PeerConnectionConnectedState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionConnected()
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun onIceDisconnected(context: PeerConnectionClient) {
        super.onIceDisconnected(context)
        context.changeState(PeerConnectionReconnectingState(null))
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        super.onIceFailed(context)
        context.changeState(PeerConnectionReconnectingState(null))
    }

    /**
     * A remote offer while connected is an ICE restart of the other side.
     */
    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.changeState(PeerConnectionReconnectingState(sdp))
    }
}
