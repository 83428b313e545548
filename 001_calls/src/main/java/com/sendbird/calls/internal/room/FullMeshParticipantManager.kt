package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.BuildConfig
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantVideoChangedResponse
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.Resolution
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.IceCandidate
import org.webrtc.VideoCapturer

/**
 * Keeps one peer connection per participant in a full-mesh room: a send-only endpoint for the
 * local participant and a receive-only endpoint for each connected remote participant, all stored
 * in one map keyed by participant id.
 */
internal class FullMeshParticipantManager(
    roomContext: RoomContext,
    listener: ParticipantManagerListener?
) : ParticipantManager(roomContext, listener), ParticipantAction {

    private companion object {
        val TAG: String = FullMeshParticipantManager::class.java.simpleName
    }

    /**
     * Holds at most one endpoint per participant id, because both creation paths return early when
     * the id is already present. A ConcurrentHashMap is used because callbacks and callers may
     * touch the map from different threads, and it rejects null keys.
     */
    private val endpoints: MutableMap<String, Endpoint> = ConcurrentHashMap()

    init {
        // Remote participants that are already CONNECTED when this manager is built would not
        // trigger a later connect event, so their receive endpoints are created here right away.
        roomContext.participantCollection.getRemoteParticipants().let { remoteParticipants ->
            Logger.v("[$TAG] init() participant size: ${remoteParticipants.size}")
            remoteParticipants.forEach { remoteParticipant ->
                if (remoteParticipant.state == ParticipantState.CONNECTED) {
                    onRemoteParticipantConnected(remoteParticipant)
                }
            }
        }
    }

    /**
     * Audio routing follows the send endpoint, so this returns null until the local participant
     * has entered.
     */
    override fun getCurrentAudioDevice() = sendEndpoint?.peerConnectionClient?.currentAudioDevice

    override fun getAvailableAudioDevices(): Set<AudioDevice> =
        sendEndpoint?.peerConnectionClient?.availableAudioDevices ?: emptySet()

    /**
     * The device switch runs on the UI thread, and the result is handed to the handler through
     * runOnThreadOption. If there is no send endpoint, the switch counts as failed, so the handler
     * gets ERR_CHANGING_AUDIO_DEVICE.
     */
    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        SendBirdCall.runOnUIThread {
            val isSuccessful: Boolean = sendEndpoint?.peerConnectionClient?.selectAudioDevice(audioDevice) ?: false
            val e: SendBirdException? =
                if (isSuccessful) null else SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE)
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
    }

    override fun onLocalParticipantEntered(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantEntered(participant: $participant)")
        // The action is assigned before the duplicate check, so a repeated enter event still links
        // the participant back to this manager.
        participant.participantAction = this
        if (endpoints.containsKey(participant.participantId)) {
            Logger.v("[$TAG] onLocalParticipantEntered() ignore the event because endpoint already exists.")
            return
        }
        // Audio and video are both SEND_ONLY, and sendEndpoint depends on that audio direction to
        // find this endpoint again. The initial audio and video flags come from the participant's
        // current state.
        Endpoint(
            roomContext,
            Direction.SEND_ONLY,
            Direction.SEND_ONLY,
            true,
            participant.isAudioEnabled,
            participant.isVideoEnabled
        ).let { endpoint ->
            endpoints[participant.participantId] = endpoint
            // The send resolution depends on how many remote participants are connected, so it is
            // applied once the local stream connects.
            endpoint.setOnConnected { endpoint ->
                // setVideoResolution
                endpoint.peerConnectionClient.setVideoResolution(resolution)
            }
            endpoint.setOnReconnecting {
                Logger.i("[$TAG] local participant's stream is reconnecting.")
            }
            endpoint.setOnReconnected {
                Logger.i("[$TAG] local participant's stream was reconnected.")
            }
            // The audio-device callback is only registered when a listener was supplied.
            listener?.let { listener ->
                endpoint.setOnAudioDeviceChanged(listener::onAudioDeviceChanged)
            }
            endpoint.connect()
        }
    }

    /**
     * Leaving closes every endpoint, remote receivers included, and empties the map. A later enter
     * event therefore builds a fresh send endpoint.
     */
    override fun onLocalParticipantExited(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantExited(participant: $participant)")
        participant.participantAction = null
        roomContext.participantCollection.clearAttachedTo()
        with(endpoints.values) {
            forEach { endpoint -> endpoint.close(false) }
        }
        endpoints.clear()
    }

    override fun onRemoteParticipantEntered(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantEntered(participant: $participant)")
        participant.participantAction = this
    }

    override fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantExited(participant: $participant)")
        participant.participantAction = null
        // remove returns null for an unknown id, so a duplicate exit does nothing. The send
        // resolution is then recomputed because the number of remote participants may have
        // changed.
        endpoints.remove(participant.participantId)?.close(true)
        // setVideoResolution
        sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
    }

    override fun onRemoteParticipantConnected(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantConnected(participant: $participant)")
        // As with the local participant, the action is set before the duplicate check, so it is
        // restored even when the endpoint already exists.
        participant.participantAction = this
        if (endpoints.containsKey(participant.participantId)) {
            Logger.v("[$TAG] onRemoteParticipantConnected() ignore the event because endpoint already exists.")
            return
        }
        Endpoint(
            roomContext,
            Direction.RECV_ONLY,
            Direction.RECV_ONLY,
            true,
            participant.isAudioEnabled,
            participant.isVideoEnabled
        ).let { endpoint ->
            endpoints[participant.participantId] = endpoint
            // Each new remote connection changes the connected count, so the send resolution is
            // recomputed. For example, a second connected remote lowers 720P to 540P. The stream
            // is then attached, and the listener hears onAttached only when attach reports no
            // error.
            endpoint.setOnConnected { endpoint ->
                // setVideoResolution
                sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
                endpoint.attach(
                    participantId = participant.participantId,
                    callback = { e ->
                        if (e != null) {
                            Logger.e("[$TAG] failed to attach remote participant[${participant.participantId}]'s stream: $e")
                        } else listener?.onAttached(participant)
                    }
                )
            }
            endpoint.setOnReconnecting {
                Logger.i("[$TAG] remote participant[${participant.participantId}]'s stream is reconnecting.")
            }
            // After a reconnect, the stream is attached again only if attachedTo is null or empty.
            // This avoids a second attach when the old attachment survived the reconnect.
            endpoint.setOnReconnected { endpoint ->
                // setVideoResolution
                sendEndpoint?.peerConnectionClient?.setVideoResolution(resolution)
                if (endpoint.attachedTo.isNullOrEmpty()) {
                    endpoint.attach(
                        participantId = participant.participantId,
                        callback = { e ->
                            if (e != null) {
                                Logger.e("[$TAG] failed to attach remote participant[${participant.participantId}]'s stream: $e")
                            } else listener?.onAttached(participant)
                        }
                    )
                }
                Logger.i("[$TAG] remote participant[${participant.participantId}]'s stream was reconnected.")
            }
            endpoint.connect()
        }
    }

    /**
     * The view is set on the participant's own endpoint. isLocal chooses between the local and
     * remote renderer of that peer connection, and the change is made on the UI thread.
     */
    override fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?) {
        Logger.v("[$TAG] setVideoView(participantId: $participantId, isLocal: $isLocal, videoView: $videoView)")
        getEndpointByParticipantId(participantId).let { endpoint ->
            if (endpoint == null) {
                Logger.e("[$TAG] setVideoView() failed to find pcc.")
                return
            }
            SendBirdCall.runOnUIThread {
                if (isLocal) {
                    endpoint.peerConnectionClient.setLocalVideoView(videoView)
                } else {
                    endpoint.peerConnectionClient.setRemoteVideoView(videoView)
                }
            }
        }
    }

    /**
     * Returns false when no endpoint exists for the id. Otherwise the result comes from the base
     * class's muteMicrophone for that client.
     */
    override fun muteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] muteMicrophone(participant: $participantId)")
        return getEndpointByParticipantId(participantId)?.peerConnectionClient?.let { pcc -> muteMicrophone(pcc) } ?: false
    }

    override fun unmuteMicrophone(participantId: String): Boolean {
        Logger.v("[$TAG] unmuteMicrophone(participant: $participantId)")
        return getEndpointByParticipantId(participantId)?.peerConnectionClient?.let { pcc -> unmuteMicrophone(pcc) } ?: false
    }

    override fun stopVideo(participantId: String): Boolean {
        Logger.v("[$TAG] stopVideo(participant: $participantId)")
        // setVideoEnabled yields a nullable Boolean, and apply passes the same value through. The
        // server is told only when it is true, and a missing endpoint gives false. The request
        // always names the local participant, whatever id was passed in. Only a
        // ParticipantVideoChangedResponse updates local state, and the error argument is ignored.
        return getEndpointByParticipantId(participantId)?.peerConnectionClient?.setVideoEnabled(false, false)?.apply {
            if (this) {
                roomContext.commandSender.send(
                    ParticipantVideoChangedRequest(
                        roomId = roomContext.roomId,
                        participantId = roomContext.localParticipant.participantId,
                        isVideoEnabled = false
                    )
                ) { response, _ ->
                    (response as? ParticipantVideoChangedResponse)?.let {
                        roomContext.localParticipant.update(it.localParticipant)
                    }
                }
            }
        } ?: false
    }

    override fun startVideo(participantId: String): Boolean {
        Logger.v("[$TAG] startVideo(participant: $participantId)")
        // This mirrors stopVideo with isVideoEnabled set to true. It has the same rules: notify
        // the server only on true, and otherwise return false.
        return getEndpointByParticipantId(participantId)?.peerConnectionClient?.setVideoEnabled(true, false)?.apply {
            if (this) {
                roomContext.commandSender.send(
                    ParticipantVideoChangedRequest(
                        roomId = roomContext.roomId,
                        participantId = roomContext.localParticipant.participantId,
                        isVideoEnabled = true
                    )
                ) { response, _ ->
                    (response as? ParticipantVideoChangedResponse)?.let {
                        roomContext.localParticipant.update(it.localParticipant)
                    }
                }
            }
        } ?: false
    }

    /**
     * When no endpoint or client is found, the handler still gets a result: an exception built
     * from the numeric code, delivered through runOnThreadOption.
     */
    override fun switchCamera(participantId: String, handler: CompletionHandler?) {
        Logger.v("[$TAG] switchCamera(participant: $participantId)")
        getEndpointByParticipantId(participantId)?.peerConnectionClient?.switchCamera(handler)
            ?: SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(1800402)) }
    }

    /**
     * This is a linear scan over the entries. It returns null for an unknown id.
     */
    internal fun getEndpointByParticipantId(participantId: String): Endpoint? =
        endpoints.entries.firstOrNull { it.key == participantId }?.value

    /**
     * Finds the first endpoint whose audio direction is SEND_ONLY. Only onLocalParticipantEntered
     * creates one, so the result is null before the local participant enters and after it exits.
     * Every read is logged.
     */
    internal val sendEndpoint: Endpoint?
        get() = endpoints.values.firstOrNull { it.audioDirection == Direction.SEND_ONLY }.apply {
            Logger.v("[$TAG] getSendEndpoint() result: $this")
        }

    /**
     * Counts only remote participants in the CONNECTED state. For example, 0 or 1 gives 720P, 2
     * gives 540P, 3 gives 480P, and 4 or more falls to 360P.
     */
    private val resolution: Resolution
        get() = when (roomContext.participantCollection.getRemoteParticipants().run {
            // number of connected remote participants
            with(filter { it.state == ParticipantState.CONNECTED } ) {
                size
            }
        }) {
            0, 1 -> Resolution.RESOLUTION_720P
            2 -> Resolution.RESOLUTION_540P
            3 -> Resolution.RESOLUTION_480P
            else -> Resolution.RESOLUTION_360P
        }

    /**
     * Returns the first receive endpoint's client only when isRunningOnTest is set. Otherwise it
     * always returns null.
     */
    internal fun getRecvPcc(): PeerConnectionClient? {
        return if (BuildConfig.isRunningOnTest.get()) {
            endpoints.values.firstOrNull { it.audioDirection == Direction.RECV_ONLY }?.peerConnectionClient
        } else {
            null
        }
    }

    /**
     * Returns one client per endpoint, in the map's iteration order, covering both send and
     * receive endpoints.
     */
    internal fun getPccs(): List<PeerConnectionClient?> {
        return endpoints.values.map { it.peerConnectionClient }
    }

    internal fun addIceCandidate(endpointId: String, candidate: IceCandidate) {
        Logger.d("[$TAG] ${this} addIceCandidate(endpointId: $endpointId, candidate: $candidate)")
        // The candidate is added only under the test flag, to the endpoint whose endpointId
        // matches. An unmatched id is ignored.
        if (BuildConfig.isRunningOnTest.get()) {
            endpoints.values.firstOrNull { it.endpointId == endpointId }?.peerConnectionClient?.addRemoteIceCandidate(candidate)
        }
    }

    /**
     * The test flag is checked on both the read and the write. Outside tests, the stored value is
     * null and reads return null.
     */
    internal var customVideoCapturer: VideoCapturer? = null
        get() = if (BuildConfig.isRunningOnTest.get()) field else null
        set(value) {
            field = if (BuildConfig.isRunningOnTest.get()) value else null
        }
}
