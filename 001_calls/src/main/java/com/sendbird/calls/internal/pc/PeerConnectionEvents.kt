/*
 * PeerConnectionClient implements these. It queues the three ICE events as state actions, forwards
 * the rest to its holder, and stops audio errors at a log line.
 */
package com.sendbird.calls.internal.pc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Events of a [PeerConnection], all called on its single executor thread.
 */
internal interface PeerConnectionEvents {
    fun onLocalDescription(sdp: SessionDescription)
    fun onIceCandidate(candidate: IceCandidate)
    fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
    fun onIceConnected()
    fun onIceDisconnected()
    fun onIceFailed()
    fun onPeerConnectionError(description: String, isAudioError: Boolean)
    fun onLocalVideoSettingsChanged()
    fun onPeerConnectionClosed()
}
