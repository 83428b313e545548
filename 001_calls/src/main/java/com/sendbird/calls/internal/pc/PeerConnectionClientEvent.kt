/*
 * Events a PeerConnectionClient sends its holder: local descriptions tagged with the initiator
 * flag, ICE candidates and their removal, connected and reconnecting states, close, non-audio
 * errors, local video setting changes and audio device changes.
 */
package com.sendbird.calls.internal.pc

import com.sendbird.calls.AudioDevice
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Events of a [PeerConnectionClient] for its holder. Every method defaults to doing nothing.
 */
internal interface PeerConnectionClientEvent {
    fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {}
    fun onIceCandidate(candidate: IceCandidate) {}
    fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
    fun onPeerConnectionConnected() {}
    fun onPeerConnectionReconnecting() {}
    fun onPeerConnectionClosed() {}
    fun onPeerConnectionError(description: String) {}
    fun onLocalVideoSettingsChanged() {}
    fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {}
}
