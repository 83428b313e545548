/*
 * On entry, installs a listener for reconnecting, error and closed events. It then calls the
 * endpoint's onReconnected or onConnected callback, depending on whether this was a reconnect.
 * Each event is handed to the state context's executor, and a failed connection is reported only
 * if this state is still current. close moves to the closing state.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger

/**
 * Tells the endpoint's owner that it is (re)connected. A lost connection or an error is a
 * connection failure, which renews the peer connection and offers again.
 */
internal class EndpointConnectedState(
    private val context: EndpointStateContext,
    private val isReconnecting: Boolean
) : EndpointState {

    override val stateName: String = EndpointConnectedState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()
        val endpoint = context.endpoint
        // Set before the owner's callback runs, so events raised from that point on are handled.
        endpoint.stateEvent = object : PeerConnectionClientEvent {
            override fun onPeerConnectionReconnecting() {
                Logger.v("[$stateName] onPeerConnectionReconnecting()")
                onConnectionLost()
            }

            override fun onPeerConnectionError(description: String) {
                Logger.v("[$stateName] onPeerConnectionError(description: $description)")
                onConnectionLost()
            }

            override fun onPeerConnectionClosed() {
                Logger.v("[$stateName] onPeerConnectionClosed()")
                onConnectionLost()
            }
        }
        if (isReconnecting) {
            endpoint.onReconnected?.invoke(endpoint)
        } else {
            endpoint.onConnected?.invoke(endpoint)
        }
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        super.close(shouldDeleteEndpoint)
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }

    private fun onConnectionLost() {
        context.execute {
            // The check drops events that arrive after the state changed, such as a second error
            // after the failure was already handled.
            if (context.currentState === this) context.onConnectionFailed()
        }
    }
}
