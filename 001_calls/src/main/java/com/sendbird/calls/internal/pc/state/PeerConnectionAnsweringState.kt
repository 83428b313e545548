/*
 * Both ICE outcomes run the base handler first, then move on: connected goes to
 * PeerConnectionConnectedState and failure to PeerConnectionClosedState. Entering and leaving this
 * state do nothing.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

/**
 * The remote offer is set; the answer is created once it is applied (OnSetSuccessTask).
 */
internal class PeerConnectionAnsweringState : PeerConnectionState() {

    /**
     * changeState compares this name, so re-entering the same state is skipped.
     */
    override val stateName: String = PeerConnectionAnsweringState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
    }

    override fun onDestroy(context: PeerConnectionClient) {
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
