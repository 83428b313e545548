/*
 * On entry, reports the failed reconnection through the client's event listener, if one is set;
 * leaving the state does nothing.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient

/**
 * Terminal. The holder learns of it as an error and renews or closes the connection.
 */
internal class PeerConnectionReconnectionFailedState : PeerConnectionState() {

    override val stateName: String = PeerConnectionReconnectionFailedState::class.java.simpleName

    override fun onCreate(context: PeerConnectionClient) {
        context.peerConnectionClientEvent?.onPeerConnectionError("Failed to reconnect the peer connection.")
    }

    override fun onDestroy(context: PeerConnectionClient) {
    }
}
