/*
 * Each Runnable carries the PeerConnection and one event's data. When its turn comes, it rechecks
 * isUsable before touching events or the native connection. ICE connection states collapse into
 * connected, disconnected and failed, and a created description is set as local. After a
 * description is set, the signaling state drives the rest of the offer/answer exchange, and
 * ReportErrorTask decides which errors mark the connection failed.
 */
package com.sendbird.calls.internal.pc

import com.sendbird.calls.internal.util.Logger
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.SessionDescription

// Tasks that PeerConnection posts to its executor. Each returns at once once the connection is
// closed or has failed (ReportErrorTask only when closed).

private fun PeerConnection.isUsable() = !isClosed() && !isErrorOccurred

internal class OnIceCandidateTask(private val pc: PeerConnection, private val candidate: IceCandidate) : Runnable {
    override fun run() {
        if (pc.isUsable()) pc.events.onIceCandidate(candidate)
    }
}

internal class OnIceCandidatesRemovedTask(
    private val pc: PeerConnection,
    private val candidates: Array<IceCandidate>
) : Runnable {
    override fun run() {
        if (pc.isUsable()) pc.events.onIceCandidatesRemoved(candidates)
    }
}

internal class OnIceConnectionChangeTask(
    private val pc: PeerConnection,
    private val newState: IceConnectionState
) : Runnable {
    override fun run() {
        Logger.v("${pc.tag()} onIceConnectionChange() => $newState")
        // The log line comes first, so transitions show up even on a closed connection.
        if (!pc.isUsable()) return
        when (newState) {
            // COMPLETED counts as connected too; NEW, CHECKING and CLOSED are ignored.
            IceConnectionState.CONNECTED, IceConnectionState.COMPLETED -> pc.events.onIceConnected()
            IceConnectionState.DISCONNECTED -> pc.events.onIceDisconnected()
            IceConnectionState.FAILED -> pc.events.onIceFailed()
            else -> {}
        }
    }
}

internal class OnConnectionChangeTask(
    private val pc: PeerConnection,
    private val newState: PeerConnectionState
) : Runnable {
    /**
     * Only logs; the connection state drives nothing here.
     */
    override fun run() {
        Logger.v("${pc.tag()} onConnectionChange() => $newState")
    }
}

internal class OnCreateSuccessTask(private val pc: PeerConnection, private val sdp: SessionDescription) : Runnable {
    override fun run() {
        // Nothing is set when the native connection is null.
        if (pc.isUsable()) pc.peerConnection?.setLocalDescription(pc.sdpObserver, sdp)
    }
}

/**
 * The signaling state tells which description was just set: an offer of ours leaves, a remote
 * offer is answered, and once stable the answerer's answer leaves and queued candidates go in.
 */
internal class OnSetSuccessTask(private val pc: PeerConnection) : Runnable {
    override fun run() {
        if (!pc.isUsable()) return
        val signalingState = pc.peerConnection?.signalingState() ?: return
        Logger.v("${pc.tag()} onSetSuccess() signalingState: $signalingState")
        when (signalingState) {
            SignalingState.HAVE_LOCAL_OFFER -> if (pc.isInitiator) {
                // Our offer is in place, so any ICE restart is over and the offer is sent. The
                // answerer ignores this state.
                pc.isIceRestarting = false
                pc.localSdp?.let { pc.events.onLocalDescription(it) }
            }
            SignalingState.HAVE_REMOTE_OFFER -> if (!pc.isInitiator) {
                // Clears the previous local description before answering, so STABLE sends nothing
                // unless a new one has been stored. The initiator ignores this state.
                pc.localSdp = null
                pc.createAnswer()
            }
            // The initiator reaches STABLE after the remote answer and the answerer after its own;
            // both then drain queued candidates.
            SignalingState.STABLE -> {
                if (!pc.isInitiator) pc.localSdp?.let { pc.events.onLocalDescription(it) }
                pc.drainCandidates()
            }
            else -> {}
        }
    }
}

/**
 * An SDP error marks the connection failed and is reported once; audio device errors are reported
 * each time and leave the connection usable.
 */
internal class ReportErrorTask(
    private val isAudioError: Boolean,
    private val pc: PeerConnection,
    private val errorMessage: String
) : Runnable {
    override fun run() {
        Logger.e("${pc.tag()} reportError(isAudioError: $isAudioError) $errorMessage")
        // Errors after close are logged only.
        if (pc.isClosed()) return
        if (!isAudioError) {
            // Example: two SDP errors give one callback, while two audio errors give two.
            if (pc.isErrorOccurred) return
            pc.isErrorOccurred = true
        }
        pc.events.onPeerConnectionError(errorMessage, isAudioError)
    }
}
