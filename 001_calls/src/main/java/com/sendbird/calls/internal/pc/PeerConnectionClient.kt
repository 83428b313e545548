/*
 * Wraps one PeerConnection for a call and puts its media, audio routing and state machine behind
 * one object. Offers, remote descriptions, close and ICE connection events are queued on
 * stateExecutor and run under the instance lock against currentState, whose handlers may call
 * changeState. Frames and audio samples reach whichever video view or recorder is set at that
 * moment, through fixed sinks built at construction. Closing goes through
 * PeerConnectionClosedState, which closes the PeerConnection. Its onPeerConnectionClosed callback
 * then stops audio routing, drops the capturer, shuts the executor and notifies
 * peerConnectionClientEvent.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import androidx.annotation.RequiresApi
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.pc.state.PeerConnectionClosedState
import com.sendbird.calls.internal.pc.state.PeerConnectionIdleState
import com.sendbird.calls.internal.pc.state.PeerConnectionState
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.IceServer
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns one [PeerConnection] with its camera, audio routing, video views and recorder, and drives
 * it through the [PeerConnectionState]s. State actions run one at a time on a single thread.
 * useIceRestart is true for direct calls; room endpoints renew the whole client instead.
 */
internal class PeerConnectionClient(
    context: Context,
    val isInitiator: Boolean,
    private val parameters: PeerConnectionParameters,
    val useIceRestart: Boolean,
    isAudioEnabled: Boolean,
    isVideoEnabled: Boolean,
    useFrontCamera: Boolean = true,
    customVideoCapturer: VideoCapturer? = null
) : PeerConnectionEvents {

    private val appContext: Context = context.applicationContext

    /**
     * Set by the holder; every forwarded event is dropped while it is null.
     */
    @Volatile
    var peerConnectionClientEvent: PeerConnectionClientEvent? = null

    var currentState: PeerConnectionState = PeerConnectionIdleState()
        private set

    /**
     * A single thread keeps state actions in submission order. onPeerConnectionClosed shuts it
     * down, and after that new actions are dropped.
     */
    private val stateExecutor = Executors.newSingleThreadExecutor()
    /**
     * The same EGL context is passed to PeerConnection and used to init every video view set here.
     */
    private val eglBase: EglBase = EglBase.create()
    val eglBaseContext: EglBase.Context get() = eglBase.eglBaseContext

    /** Fed by the local and remote sinks and sample callbacks while set. */
    @Volatile
    var recorder: Recorder? = null

    /**
     * These are volatile because views are set from the caller's thread while the frame sinks read
     * them on other threads.
     */
    @Volatile
    private var localVideoView: SendBirdVideoView? = null
    @Volatile
    private var remoteVideoView: SendBirdVideoView? = null

    /**
     * True only for video calls whose video direction sends. Example: videoCallEnabled with
     * RECV_ONLY gives false, so there is no CameraManager, no capturer and no screen share.
     */
    private val isSendingVideo = parameters.videoCallEnabled &&
        (parameters.videoDirection == Direction.SEND_RECV || parameters.videoDirection == Direction.SEND_ONLY)
    private val cameraManager: CameraManager? = if (isSendingVideo) CameraManager(appContext) else null

    /**
     * This must come before peerConnection because initializers run in declaration order. The
     * video flag makes video calls default to the speakerphone instead of the earpiece.
     */
    private val audioDeviceManager = AudioDeviceManager(appContext, parameters.videoCallEnabled) { current, available ->
        peerConnectionClientEvent?.onAudioDeviceChanged(current, available)
    }

    /**
     * Each side gets a view sink and a recorder sink that look up their target on every frame, so
     * setting a view or recorder later needs no rebuild. A custom capturer is preferred over the
     * camera, and neither is used unless video is sent.
     */
    val peerConnection: PeerConnection = PeerConnection(
        isInitiator,
        appContext,
        eglBase,
        parameters,
        listOf(VideoSink { localVideoView?.onFrame(it) }, VideoSink { recorder?.localVideoSink?.onFrame(it) }),
        listOf(VideoSink { remoteVideoView?.onFrame(it) }, VideoSink { recorder?.remoteVideoSink?.onFrame(it) }),
        JavaAudioDeviceModule.SamplesReadyCallback {
            recorder?.localAudioSamplesReadyCallback?.onWebRtcAudioRecordSamplesReady(it)
        },
        JavaAudioDeviceModule.SamplesReadyCallback {
            recorder?.remoteAudioSamplesReadyCallback?.onWebRtcAudioRecordSamplesReady(it)
        },
        if (isSendingVideo) customVideoCapturer ?: cameraManager?.createVideoCapturer(appContext, useFrontCamera) else null,
        this
    )

    var isLocalAudioEnabled: Boolean = isAudioEnabled
        private set
    var isLocalVideoEnabled: Boolean = parameters.videoCallEnabled && isVideoEnabled
        private set
    var isScreenSharing: Boolean = false
        private set

    init {
        Logger.v("${tag()} init(isAudioEnabled: $isAudioEnabled, isVideoEnabled: $isVideoEnabled, useFrontCamera: $useFrontCamera)")
        cameraManager?.setCameraDisconnectedListener { peerConnection.stopVideoCapturer() }
        peerConnection.setAudioEnabled(isAudioEnabled)
        peerConnection.setVideoEnabled(isVideoEnabled, cameraState, true)
        if (isSendingVideo) peerConnection.startVideoCapturer()
    }

    /**
     * IDLE when no camera is managed, as in audio-only or receive-only video calls.
     */
    private val cameraState: CameraManager.CameraState
        get() = cameraManager?.cameraState ?: CameraManager.CameraState.IDLE

    // State machine

    @Synchronized
    fun changeState(nextState: PeerConnectionState) {
        Logger.v("${tag()} changeState(). ${currentState.stateName} => ${nextState.stateName}")
        if (currentState.stateName == nextState.stateName) return
        currentState.onDestroy(this)
        currentState = nextState
        currentState.onCreate(this)
    }

    private fun doStateAction(action: () -> Unit) {
        // The isShutdown check and execute can race with shutdown, so a rejection is also caught
        // and only logged.
        if (stateExecutor.isShutdown) return
        try {
            stateExecutor.execute { synchronized(this) { action() } }
        } catch (e: RejectedExecutionException) {
            Logger.w("${tag()} state action after close.")
        }
    }

    fun createOffer() = doStateAction { currentState.createOffer(this) }

    /**
     * OFFER and ANSWER go to the current state; PRANSWER and ROLLBACK are only logged.
     */
    fun setRemoteDescription(sdp: SessionDescription) = doStateAction {
        when (sdp.type) {
            SessionDescription.Type.OFFER -> currentState.setOffer(this, sdp)
            SessionDescription.Type.ANSWER -> currentState.setAnswer(this, sdp)
            else -> Logger.w("${tag()} setRemoteDescription() ignores ${sdp.type}.")
        }
    }

    /** Goes to the closed state; the peer connection then reports onPeerConnectionClosed. */
    fun close() {
        Logger.v("${tag()} close()")
        // This is queued, so earlier actions finish first. A second close is a no-op because
        // changeState compares state names.
        doStateAction { changeState(PeerConnectionClosedState()) }
    }

    // Signaling and media

    fun addRemoteIceCandidate(candidate: IceCandidate) = peerConnection.addRemoteIceCandidate(candidate)

    /**
     * Candidates and stats bypass the state executor and go straight to PeerConnection.
     */
    fun removeRemoteIceCandidates(candidates: Array<IceCandidate>) = peerConnection.removeRemoteIceCandidates(candidates)

    /** A null credential (or one without urls) means no TURN server. */
    fun setConfiguration(turnCredential: TurnCredential?) {
        // Example: urls [a, b] with a null username gives one IceServer listing both URLs, with an
        // empty username and password. A missing policy becomes ALL.
        val iceServers = turnCredential?.urls?.takeIf { it.isNotEmpty() }?.let { urls ->
            listOf(
                IceServer.builder(urls).setUsername(turnCredential.username ?: "")
                    .setPassword(turnCredential.password ?: "").createIceServer()
            )
        } ?: emptyList()
        peerConnection.setConfiguration(iceServers, turnCredential?.transportPolicy ?: TransportPolicy.ALL)
    }

    fun getStats(callback: RTCStatsCollectorCallback) = peerConnection.getStats(callback)

    /**
     * The remembered flag changes only when PeerConnection reports success, and that result is
     * returned.
     */
    fun setAudioEnabled(enable: Boolean): Boolean =
        peerConnection.setAudioEnabled(enable).also { if (it) isLocalAudioEnabled = enable }

    fun setVideoEnabled(enable: Boolean, isInitialValue: Boolean): Boolean =
        peerConnection.setVideoEnabled(enable, cameraState, isInitialValue).also {
            // Audio-only calls keep isLocalVideoEnabled false even on success.
            if (it && parameters.videoCallEnabled) isLocalVideoEnabled = enable
        }

    fun hold() = peerConnection.hold()

    /**
     * Restores audio and video from the flags kept before hold, so a mute set earlier survives.
     */
    fun unhold() = peerConnection.unhold(isLocalAudioEnabled, isLocalVideoEnabled)

    fun setVideoResolution(resolution: Resolution) {
        // The resolution is stored and applied at once; for example, RESOLUTION_540P adapts the
        // output to 960 by 540.
        peerConnection.resolution = resolution
        peerConnection.adaptVideoOutput(resolution.width, resolution.height)
    }

    fun setLocalVideoView(videoView: SendBirdVideoView?) {
        // The view is initialized with the shared EGL context before frames can reach it. Passing
        // null detaches the view, and frames are then dropped.
        videoView?.init(eglBaseContext)
        localVideoView = videoView
        updateMirror()
    }

    fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        videoView?.init(eglBaseContext)
        remoteVideoView = videoView
    }

    private fun updateMirror() {
        // Only a front camera that is not screen sharing is mirrored; without a camera manager the
        // view is never mirrored.
        localVideoView?.setMirror(!isScreenSharing && cameraManager?.isFrontCamera == true)
    }

    // Audio devices

    val currentAudioDevice: AudioDevice? get() = audioDeviceManager.currentAudioDevice

    val availableAudioDevices: Set<AudioDevice> get() = audioDeviceManager.availableAudioDevices

    fun selectAudioDevice(audioDevice: AudioDevice): Boolean = audioDeviceManager.select(audioDevice)

    /** Call audio routing (mode IN_COMMUNICATION) from the start of a call until it stops or closes. */
    fun startAudioManagement() = audioDeviceManager.start()

    // Video devices and screen share

    val currentVideoDevice: VideoDevice? get() = cameraManager?.currentVideoDevice

    val availableVideoDevices: List<VideoDevice> get() = cameraManager?.videoDevices ?: emptyList()

    fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?) {
        // Without a camera manager the handler still gets a result: an ERR_CAMERA_SWITCH
        // exception.
        val manager = cameraManager ?: return onCameraSwitched(cameraSwitchError(), handler)
        manager.switchCamera(videoDevice) { e -> onCameraSwitched(e, handler) }
    }

    fun switchCamera(handler: CompletionHandler?) {
        val manager = cameraManager ?: return onCameraSwitched(cameraSwitchError(), handler)
        manager.switchCamera { e -> onCameraSwitched(e, handler) }
    }

    private fun cameraSwitchError() = SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH)

    private fun onCameraSwitched(e: SendBirdException?, handler: CompletionHandler?) {
        // The mirror is recomputed because a switch may change between front and back cameras. A
        // null exception means success.
        updateMirror()
        SendBirdCall.runOnThreadOption { handler?.onResult(e) }
    }

    /** Swaps the camera for a screen capturer; false when no video is sent or a share runs. */
    @RequiresApi(21)
    fun startScreenShare(mediaProjectionPermissionResultData: Intent): Boolean {
        Logger.v("${tag()} startScreenShare() isScreenSharing: $isScreenSharing")
        if (!isSendingVideo || isScreenSharing) return false
        isScreenSharing = true
        // The camera capturer is invalidated before the screen capturer takes its place.
        cameraManager?.invalidateCapturer()
        // Declared first so the projection callback can compare against the capturer created next.
        var screenCapturer: VideoCapturer? = null
        // A projection the system stops ends the share, unless it was already swapped out.
        screenCapturer = ScreenCapturerAndroid(mediaProjectionPermissionResultData, object : MediaProjection.Callback() {
            override fun onStop() {
                if (peerConnection.videoCapturer === screenCapturer) stopScreenShare()
            }
        })
        peerConnection.videoCapturer = screenCapturer
        peerConnection.startVideoCapturer()
        updateMirror()
        return true
    }

    /** Returns to the camera last used; false when no share runs. */
    fun stopScreenShare(): Boolean {
        Logger.v("${tag()} stopScreenShare() isScreenSharing: $isScreenSharing")
        if (!isScreenSharing) return false
        isScreenSharing = false
        // A fresh capturer for the current camera device replaces the screen capturer, then
        // capture restarts.
        peerConnection.videoCapturer = cameraManager?.createVideoCapturerWithCurrentDevice(appContext)
        peerConnection.startVideoCapturer()
        updateMirror()
        return true
    }

    // PeerConnectionEvents, called on the peer connection's thread

    override fun onLocalDescription(sdp: SessionDescription) {
        peerConnectionClientEvent?.onLocalDescription(isInitiator, sdp)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        peerConnectionClientEvent?.onIceCandidate(candidate)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        peerConnectionClientEvent?.onIceCandidatesRemoved(candidates)
    }

    /**
     * ICE connection events become state actions, so they run in order with offers, answers and
     * close.
     */
    override fun onIceConnected() = doStateAction { currentState.onIceConnected(this) }

    override fun onIceDisconnected() = doStateAction { currentState.onIceDisconnected(this) }

    override fun onIceFailed() = doStateAction { currentState.onIceFailed(this) }

    /** Audio device errors are only logged; SDP errors reach the holder. */
    override fun onPeerConnectionError(description: String, isAudioError: Boolean) {
        // Logger.e's result is returned here, so an audio error ends with the log line.
        if (isAudioError) return Logger.e("${tag()} audio error: $description")
        peerConnectionClientEvent?.onPeerConnectionError(description)
    }

    override fun onLocalVideoSettingsChanged() {
        peerConnectionClientEvent?.onLocalVideoSettingsChanged()
    }

    /**
     * Order: audio routing stops and restores the saved mode, the capturer is dropped, and the
     * executor is shut so later actions are dropped. Only then is the holder told.
     */
    override fun onPeerConnectionClosed() {
        Logger.v("${tag()} onPeerConnectionClosed()")
        audioDeviceManager.stop()
        cameraManager?.invalidateCapturer()
        stateExecutor.shutdown()
        peerConnectionClientEvent?.onPeerConnectionClosed()
    }

    private fun tag() = "[PeerConnectionClient][isInitiator: $isInitiator][$this]"
}
