/*
 * Drives one offer/answer round for an endpoint. Entering the state asks the peer connection
 * client for a local offer through a temporary listener. The resulting SDP goes to the server as a
 * create or update request, and the answer moves the context to a connecting state unless a close
 * has replaced this state first. Any failure hands control to the context's retry path.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.RoomRequest
import com.sendbird.calls.internal.command.room.CreateEndpointRequest
import com.sendbird.calls.internal.command.room.CreateEndpointResponse
import com.sendbird.calls.internal.command.room.UpdateEndpointRequest
import com.sendbird.calls.internal.command.room.UpdateEndpointResponse
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

internal class EndpointOfferingState(
    private val context: EndpointStateContext,
    private val isReconnecting: Boolean
) : EndpointState {

    override val stateName: String = EndpointOfferingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()
        createOffer()
    }

    /**
     * Connect while an offer is pending only logs, so no second offer is started.
     */
    override fun connect(isReconnecting: Boolean) {
        super.connect(isReconnecting)
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        // Closes without waiting for the pending server reply; the identity check in
        // sendEndpointRequest then drops that reply.
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }

    private fun createOffer() {
        val pcc: PeerConnectionClient = context.endpoint.peerConnectionClient
        // The current listener is kept so that it gets control back after the first local
        // description or error, whichever arrives first.
        val savedListener: PeerConnectionClientEvent? = pcc.peerConnectionClientEvent
        pcc.peerConnectionClientEvent = object : PeerConnectionClientEvent {
            override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
                Logger.v("[$stateName] onLocalDescription()")
                pcc.peerConnectionClientEvent = savedListener
                sendEndpointRequest(sdp.description)
            }

            override fun onPeerConnectionError(description: String) {
                Logger.v("[$stateName] onPeerConnectionError(description: $description)")
                pcc.peerConnectionClientEvent = savedListener
                context.onConnectionFailed()
            }
        }
        pcc.createOffer()
    }

    private fun sendEndpointRequest(sdp: String) {
        val request: RoomRequest = getEndpointRequest(context.endpoint.endpointId, sdp)
        context.roomContext.commandSender.send(request) { response: Command?, _: SendBirdException? ->
            val (endpointId: String, answerSdp: String) = when (response) {
                is CreateEndpointResponse -> {
                    Pair(response.endpointId, response.answerSdp) // (endpointId, answerSdp)
                }
                is UpdateEndpointResponse -> {
                    Pair(response.endpointId, response.answerSdp) // (endpointId, answerSdp)
                }
                else -> {
                    // Any other reply, a null one included, triggers a retry; onConnectionFailed
                    // posts its own work to the state thread.
                    context.onConnectionFailed()
                    return@send
                }
            }
            // Run on the state thread, so a close that came first is seen and kept.
            context.execute {
                // Inside this lambda, this is the offering state, so any later state, such as a
                // closing state set by close, makes the answer be ignored.
                if (context.currentState !== this) return@execute
                context.endpoint.endpointId = endpointId
                context.currentState = EndpointConnectingState(context, answerSdp, isReconnecting)
            }
        }
    }

    private fun getEndpointRequest(endpointId: String?, sdp: String): RoomRequest {
        // A null or empty id means no endpoint exists yet, so a create request carrying the media
        // directions is sent; for example, the first connect has no id and creates, while a
        // reconnect after an answer stored the id sends an update with it.
        return if (endpointId.isNullOrEmpty()) {
            CreateEndpointRequest(
                roomId = context.roomContext.roomId,
                participantId = context.roomContext.localParticipant.participantId,
                offerSdp = sdp,
                audioDirection = context.endpoint.audioDirection,
                videoDirection = context.endpoint.videoDirection
            )
        } else {
            UpdateEndpointRequest(
                roomId = context.roomContext.roomId,
                participantId = context.roomContext.localParticipant.participantId,
                endpointId = endpointId,
                offerSdp = sdp
            )
        }
    }
}
