/*
 * Drives an audio-only room through one shared endpoint: local entry opens a send-and-receive
 * endpoint and local exit closes it. Each participant that enters or connects gets this manager as
 * its action handler, and loses it on exit. Audio device queries and selection go through the
 * endpoint's peer connection client. Mute requests succeed only for the local participant, and
 * video actions do nothing.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.pc.Direction
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger

internal class AudioMcuParticipantManager(
        roomContext: RoomContext,
        listener: ParticipantManagerListener?
) : ParticipantManager(roomContext, listener), ParticipantAction {

    private companion object {
        private val TAG = AudioMcuParticipantManager::class.simpleName
    }

    /**
     * Set only while the local participant is in the room; when null, the audio calls below fall
     * back to null, an empty set or failure.
     */
    internal var endpoint: Endpoint? = null

    override fun getCurrentAudioDevice(): AudioDevice? {
        return endpoint?.peerConnectionClient?.currentAudioDevice
    }

    override fun getAvailableAudioDevices(): Set<AudioDevice> {
        return endpoint?.peerConnectionClient?.availableAudioDevices
                ?: emptySet()
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        // The device switch runs on the UI thread, and the handler is called through
        // runOnThreadOption.
        SendBirdCall.runOnUIThread {
            // A missing endpoint or client makes this comparison false, so the handler gets
            // ERR_CHANGING_AUDIO_DEVICE.
            val error = if (endpoint?.peerConnectionClient?.selectAudioDevice(audioDevice) == true) {
                null
            } else {
                SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE)
            }
            SendBirdCall.runOnThreadOption { handler?.onResult(error) }
        }
    }

    override fun onLocalParticipantEntered(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantEntered(participantId: ${participant.participantId})")
        participant.participantAction = this
        endpoint = Endpoint(roomContext, Direction.SEND_RECV, Direction.NONE, false, participant.isAudioEnabled, false)
        // Without a listener, no device-change callback is attached.
        listener?.let { listener -> endpoint?.setOnAudioDeviceChanged(listener::onAudioDeviceChanged) }
        endpoint?.connect()
    }

    override fun onLocalParticipantExited(participant: LocalParticipant) {
        Logger.v("[$TAG] onLocalParticipantExited(participantId: ${participant.participantId})")
        participant.participantAction = null
        // The old endpoint is closed before the field is cleared; afterwards the audio calls see
        // no endpoint.
        endpoint?.close(false)
        endpoint = null
    }

    override fun onRemoteParticipantEntered(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantEntered(participantId: ${participant.participantId})")
        participant.participantAction = this
    }

    override fun onRemoteParticipantExited(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantExited(participantId: ${participant.participantId})")
        participant.participantAction = null
    }

    /**
     * A connected remote participant is handed this manager again, the same as on entry.
     */
    override fun onRemoteParticipantConnected(participant: RemoteParticipant) {
        Logger.v("[$TAG] onRemoteParticipantConnected(participantId: ${participant.participantId})")
        participant.participantAction = this
    }

    override fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?) {
        Logger.i("[$TAG] setVideoView(participantId: $participantId)")
        // do nothing
    }

    override fun muteMicrophone(participantId: String): Boolean {
        Logger.i("[$TAG] muteMicrophone(participantId: $participantId)")
        // Any id other than the local participant's is refused with false.
        if (roomContext.localParticipant.participantId != participantId) {
            Logger.e("[$TAG] muteMicrophone(participantId: $participantId) requested by remote participant.")
            return false
        }
        // Without an endpoint or client, false is returned before the overload taking the client
        // is called.
        return muteMicrophone(endpoint?.peerConnectionClient ?: return false)
    }

    override fun unmuteMicrophone(participantId: String): Boolean {
        Logger.i("[$TAG] unmuteMicrophone(participantId: $participantId)")
        if (roomContext.localParticipant.participantId != participantId) {
            Logger.e("[$TAG] unmuteMicrophone(participantId: $participantId) requested by remote participant.")
            return false
        }
        return unmuteMicrophone(endpoint?.peerConnectionClient ?: return false)
    }

    /**
     * The request is only logged, and false is returned.
     */
    override fun stopVideo(participantId: String): Boolean {
        Logger.i("[$TAG] stopVideo(participantId: $participantId)")
        // do nothing
        return false
    }

    override fun startVideo(participantId: String): Boolean {
        Logger.i("[$TAG] startVideo(participantId: $participantId)")
        // do nothing
        return false
    }

    override fun switchCamera(participantId: String, handler: CompletionHandler?) {
        Logger.i("[$TAG] switchCamera(participantId: $participantId)")
        // The handler still receives a null error, so switchCamera looks successful though no
        // camera is touched.
        SendBirdCall.runOnThreadOption { handler?.onResult(null) }
    }
}
