/*
 * Reached by close from the connecting or connected state. On entry it may ask the server to
 * delete the endpoint. It then cuts both event paths and closes the peer connection, so no later
 * event reaches any state.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.command.room.DeleteEndpointRequest

/**
 * The last state: deletes the endpoint on the server when asked to (a remote participant left; on
 * a local exit the server drops the endpoints itself) and disposes of the peer connection. Later
 * connect and close calls only log.
 */
internal class EndpointClosingState(
    private val context: EndpointStateContext,
    private val shouldDeleteEndpoint: Boolean
) : EndpointState {

    override val stateName: String = EndpointClosingState::class.java.simpleName

    override fun onCreate() {
        super.onCreate()
        val endpoint = context.endpoint
        val endpointId = endpoint.endpointId
        if (shouldDeleteEndpoint && !endpointId.isNullOrEmpty()) {
            // Sent without a handler, so the result is never checked.
            context.roomContext.commandSender.send(
                DeleteEndpointRequest(
                    roomId = context.roomContext.roomId,
                    participantId = context.roomContext.localParticipant.participantId,
                    endpointId = endpointId
                ), null
            )
        }
        // Both listeners are cleared before close, so the closing client's own events reach no
        // state.
        endpoint.stateEvent = null
        endpoint.peerConnectionClient.peerConnectionClientEvent = null
        endpoint.peerConnectionClient.close()
    }
}
