/*
 * Recovers a dropped connection: entering it reports reconnecting to the event listener, and an
 * ICE failure then picks an ICE restart role from the client's initiator flag, or gives up when
 * useIceRestart is false.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import org.webrtc.SessionDescription

internal class PeerConnectionReconnectingState(val offer: SessionDescription?) : PeerConnectionState() {

    override val stateName: String = PeerConnectionReconnectingState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionReconnecting()
        if (offer != null) {
            // The offer is not applied here; setOffer hands it on to the ICE restart answering
            // state, which applies it on entry.
            setOffer(context, offer)
        }
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }

    override fun onIceConnected(context: PeerConnectionClient) {
        super.onIceConnected(context)
        context.changeState(PeerConnectionConnectedState())
    }

    override fun onIceFailed(context: PeerConnectionClient) {
        super.onIceFailed(context)
        if (context.useIceRestart) {
            if (context.isInitiator) {
                context.changeState(PeerConnectionIceRestartOfferingState())
            } else {
                // The offer this state was created with, possibly null, is carried over so the
                // answering state can apply it.
                context.changeState(PeerConnectionIceRestartAnsweringState(offer))
            }
        } else {
            context.changeState(PeerConnectionReconnectionFailedState())
        }
    }

    override fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        super.setOffer(context, sdp)
        context.changeState(PeerConnectionIceRestartAnsweringState(sdp))
    }
}
