/*
 * Entering this state closes the PeerConnection. Since changeState compares stateName, reaching it
 * again does not close twice, and leaving does nothing.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

/**
 * Terminal. The peer connection reports onPeerConnectionClosed once its teardown has run.
 */
internal class PeerConnectionClosedState : PeerConnectionState() {

    override val stateName: String = PeerConnectionClosedState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnection.close()
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }
}
