/*
 * Entered with the server's SDP answer. It installs a connection listener on the endpoint, then
 * applies the answer as the remote description. A connected event moves to the connected state,
 * carrying the reconnect flag so the owner gets the matching callback. An error or close reports a
 * failed connection through the state context. Every transition runs on the context's executor and
 * is skipped if this state is no longer current.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.pc.createSessionDescription
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

/**
 * Applies the server's answer and waits for the connection; an error is a connection failure.
 */
internal class EndpointConnectingState(
    private val context: EndpointStateContext,
    private val answerSdp: String,
    private val isReconnecting: Boolean
) : EndpointState {

    override val stateName: String = EndpointConnectingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()
        // Installed before the answer is applied, so an early connection event still finds a
        // listener.
        context.endpoint.stateEvent = object : PeerConnectionClientEvent {
            override fun onPeerConnectionConnected() {
                Logger.v("[$stateName] onPeerConnectionConnected()")
                context.execute {
                    // Ignores a connected event that arrives after close or a failure has already
                    // replaced this state.
                    if (context.currentState === this@EndpointConnectingState) {
                        context.currentState = EndpointConnectedState(context, isReconnecting)
                    }
                }
            }

            override fun onPeerConnectionError(description: String) {
                Logger.v("[$stateName] onPeerConnectionError(description: $description)")
                onConnectionFailed()
            }

            // The peer connection closes itself when ICE fails while first connecting.
            override fun onPeerConnectionClosed() {
                Logger.v("[$stateName] onPeerConnectionClosed()")
                onConnectionFailed()
            }
        }
        context.endpoint.peerConnectionClient.setRemoteDescription(
            createSessionDescription(SessionDescription.Type.ANSWER, answerSdp)
        )
    }

    private fun onConnectionFailed() {
        context.execute {
            if (context.currentState === this) context.onConnectionFailed()
        }
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        super.close(shouldDeleteEndpoint)
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }
}
