/*
 * Wraps one peer connection client for a room and drives it through an endpoint state context. The
 * client's events go to a private listener. That listener starts audio management when the
 * endpoint sends audio, forwards connection events to whichever state set stateEvent, and passes
 * device changes to the owner's callback. The owner sets its callbacks, then calls connect and
 * later close. Renewing swaps in a new client, and attach binds the endpoint to a remote
 * participant on the server and records the binding in the room's participant collection.
 */
package com.sendbird.calls.internal.room.endpoint

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.room.AttachEndpointRequest
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.pc.PeerConnectionParameters
import com.sendbird.calls.internal.room.RoomContext
import com.sendbird.calls.internal.room.endpoint.state.EndpointStateContext
import com.sendbird.calls.internal.util.Logger

/**
 * One media connection between this client and the server for a room: the local participant's
 * send stream, a remote participant's receive stream, or the audio-only mix.
 */
internal class Endpoint(
    private val roomContext: RoomContext,
    val audioDirection: Direction,
    val videoDirection: Direction,
    private val isVideoCall: Boolean,
    isAudioEnabled: Boolean,
    isVideoEnabled: Boolean
) {
    /**
     * Stays null until set. While it is null or empty, attach fails and the closing state sends no
     * delete.
     */
    var endpointId: String? = null

    /**
     * The remote participant whose stream this endpoint carries, once attached.
     */
    val attachedTo: String?
        get() = endpointId?.let { roomContext.participantCollection.getAttachedTo(it) }

    /**
     * The connected state invokes onConnected or onReconnected; each callback can only be set
     * through its setter below.
     */
    var onConnected: ((Endpoint) -> Unit)? = null
        private set
    var onReconnecting: ((Endpoint) -> Unit)? = null
        private set
    var onReconnected: ((Endpoint) -> Unit)? = null
        private set
    var onAudioDeviceChanged: ((AudioDevice?, Set<AudioDevice>) -> Unit)? = null
        private set

    /**
     * Set by the connecting and connected states to hear about the connection.
     */
    @Volatile
    internal var stateEvent: PeerConnectionClientEvent? = null

    /**
     * The same listener object is given to every client this endpoint creates, so it carries over
     * across renewPeerConnectionClient.
     */
    private val peerConnectionClientEvent = object : PeerConnectionClientEvent {
        override fun onPeerConnectionConnected() {
            // Only an endpoint that sends audio routes the device's audio.
            if (audioDirection == Direction.SEND_ONLY || audioDirection == Direction.SEND_RECV) {
                peerConnectionClient.startAudioManagement()
            }
            // When stateEvent is null, as after closing, the event is dropped.
            stateEvent?.onPeerConnectionConnected()
        }

        override fun onPeerConnectionReconnecting() {
            stateEvent?.onPeerConnectionReconnecting()
        }

        override fun onPeerConnectionError(description: String) {
            stateEvent?.onPeerConnectionError(description)
        }

        override fun onPeerConnectionClosed() {
            stateEvent?.onPeerConnectionClosed()
        }

        override fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
            onAudioDeviceChanged?.invoke(currentAudioDevice, availableAudioDevices)
        }
    }

    /**
     * Property initializers run in declaration order, so this must come after the listener above,
     * which createPeerConnectionClient attaches.
     */
    var peerConnectionClient: PeerConnectionClient = createPeerConnectionClient(isAudioEnabled, isVideoEnabled)
        private set

    private val stateContext = EndpointStateContext(this, roomContext)

    fun setOnConnected(callback: (Endpoint) -> Unit) {
        onConnected = callback
    }

    fun setOnReconnecting(callback: (Endpoint) -> Unit) {
        onReconnecting = callback
    }

    fun setOnReconnected(callback: (Endpoint) -> Unit) {
        onReconnected = callback
    }

    fun setOnAudioDeviceChanged(callback: (AudioDevice?, Set<AudioDevice>) -> Unit) {
        onAudioDeviceChanged = callback
    }

    fun connect() {
        stateContext.connect()
    }

    fun close(shouldDeleteEndpoint: Boolean) {
        stateContext.close(shouldDeleteEndpoint)
    }

    /**
     * Drops the current peer connection and starts a fresh one with the same settings and the
     * current audio and video flags.
     */
    fun renewPeerConnectionClient() {
        Logger.v("[Endpoint] renewPeerConnectionClient() endpointId: $endpointId")
        val old = peerConnectionClient
        // The listener is removed before closing, so the old client's close event does not reach
        // the current state.
        old.peerConnectionClientEvent = null
        old.close()
        // The new client starts with the old one's local audio and video flags, so a muted
        // microphone stays muted.
        peerConnectionClient = createPeerConnectionClient(old.isLocalAudioEnabled, old.isLocalVideoEnabled)
    }

    /**
     * Asks the server to carry the given remote participant's stream on this endpoint.
     */
    fun attach(participantId: String, callback: (SendBirdException?) -> Unit) {
        // Copied to a local so the null check holds and the request and the stored mapping use the
        // same id, even if the field changes meanwhile.
        val endpointId = endpointId
        if (endpointId.isNullOrEmpty()) {
            callback(SendBirdException.getSendBirdException(SendBirdError.ERR_FAILED_TO_ESTABLISH_CONNECTION_TO_RECEIVE_STREAM))
            return
        }
        val request = AttachEndpointRequest(
            roomId = roomContext.roomId,
            participantId = roomContext.localParticipant.participantId,
            endpointId = endpointId,
            targetParticipantId = participantId
        )
        roomContext.commandSender.send(request) { _, e ->
            if (e == null) {
                // The mapping is recorded only on success; an error leaves any earlier mapping for
                // this endpoint in place.
                roomContext.participantCollection.setAttachedTo(endpointId, participantId)
            }
            // Called on both paths, with null on success.
            callback(e)
        }
    }

    private fun createPeerConnectionClient(isAudioEnabled: Boolean, isVideoEnabled: Boolean): PeerConnectionClient {
        val parameters = PeerConnectionParameters(
            videoCallEnabled = isVideoCall,
            audioDirection = audioDirection,
            videoDirection = videoDirection
        )
        // Every client an endpoint makes is the initiating side with ICE restart off, and the
        // shared listener is attached before the client is returned.
        return PeerConnectionClient(
            roomContext.context,
            isInitiator = true,
            parameters = parameters,
            useIceRestart = false,
            isAudioEnabled = isAudioEnabled,
            isVideoEnabled = isVideoEnabled
        ).apply { peerConnectionClientEvent = this@Endpoint.peerConnectionClientEvent }
    }
}
