/*
 * Implements a one-to-one call in which public API calls, server push commands and peer-connection
 * events all end up in a DirectCallStateManager. That manager is lateinit, so start() must run
 * before any method or property that reaches the state. Outgoing commands go through
 * CommandSender, and their responses are fed back to the state manager. A missing or wrongly typed
 * response becomes a default response paired with an ERR_WRONG_RESPONSE error. Media work goes to
 * a single lazily created PeerConnectionClient, whose signaling events are sent to the server
 * under the call id. Listener callbacks are posted through SendBirdCall.runOnThreadOption, and
 * release() tears down timers, recording, media and sounds once.
 */
package com.sendbird.calls

import android.content.Context
import android.content.Intent
import android.os.Build
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.AcceptRequest
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AliveRequest
import com.sendbird.calls.internal.command.directcall.AnswerRequest
import com.sendbird.calls.internal.command.directcall.AudioStatusPushCommand
import com.sendbird.calls.internal.command.directcall.AudioStatusRequest
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndRequest
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.CancelRequest
import com.sendbird.calls.internal.command.directcall.CandidateRequest
import com.sendbird.calls.internal.command.directcall.ConnectionLostRequest
import com.sendbird.calls.internal.command.directcall.DeclineRequest
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.DialReceivedPushCommand
import com.sendbird.calls.internal.command.directcall.DialRequest
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.EndResponse
import com.sendbird.calls.internal.command.directcall.HoldPushCommand
import com.sendbird.calls.internal.command.directcall.HoldRequest
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.command.directcall.NoAnswerRequest
import com.sendbird.calls.internal.command.directcall.OfferRequest
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceDeclinedPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusRequest
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesRequest
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.TurnChangedPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsRequest
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsResponse
import com.sendbird.calls.internal.command.directcall.VideoStatusPushCommand
import com.sendbird.calls.internal.command.directcall.VideoStatusRequest
import com.sendbird.calls.internal.directcall.CallManager
import com.sendbird.calls.internal.directcall.StatsManager
import com.sendbird.calls.internal.model.Candidate
import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.internal.pc.DEFAULT_RESOLUTION
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.pc.PeerConnectionClientEvent
import com.sendbird.calls.internal.pc.PeerConnectionParameters
import com.sendbird.calls.internal.pc.Recorder
import com.sendbird.calls.internal.state.DirectCallConnectedState
import com.sendbird.calls.internal.state.DirectCallEndedState
import com.sendbird.calls.internal.state.DirectCallEndingState
import com.sendbird.calls.internal.state.DirectCallReconnectingState
import com.sendbird.calls.internal.state.DirectCallRingingState
import com.sendbird.calls.internal.state.DirectCallState
import com.sendbird.calls.internal.state.DirectCallStateManager
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.compress
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * The one-to-one call. Public calls and server commands are turned into state actions through its
 * [DirectCallStateManager]; it also receives the events of its peer connection client.
 */
internal class DirectCallImpl(
    private val context: Context,
    private val commandSender: CommandSender,
    private val callManager: CallManager,
    val amICallee: Boolean,
    callId: String?,
    override var isVideoCall: Boolean,
    var callOptions: CallOptions,
    customItems: Map<String, String>?
) : DirectCall, PeerConnectionClientEvent {

    /**
     * Events the states report. RINGING goes to the call manager and the rest go to the listener,
     * as dispatchEvent shows.
     */
    enum class DirectCallEventType {
        RINGING, ESTABLISHED, CONNECTED, RECONNECTING, RECONNECTED, ENDED
    }

    private companion object {
        /**
         * Used as both the first delay and the period of the alive timer, so the first
         * AliveRequest goes 5 s after the timer starts.
         */
        const val ALIVE_INTERVAL = 5 * 1000L // 5s
    }

    /**
     * Reading this before start() throws UninitializedPropertyAccessException.
     */
    lateinit var stateManager: DirectCallStateManager
        private set

    /**
     * Built once per call; the also block seeds a fresh summary with the constructor's call id,
     * video flag and role.
     */
    val statsManager: StatsManager = StatsManager(
        context, commandSender, callManager.statsMeasureInterval, callManager.statsSendingInterval
    ).also {
        // Derived the same way as myRole, so the stats role and the public role always agree.
        val role = if (amICallee) DirectCallUserRole.CALLEE else DirectCallUserRole.CALLER
        it.createNewSummary()
        it.callId = callId
        it.isVideoCall = isVideoCall
        it.role = role
        it.setUserRole(role)
    }

    /**
     * Nullable until known; the setter copies each new value into statsManager so the stats carry
     * the same id as the call.
     */
    override var callId: String? = callId
        set(value) {
            field = value
            statsManager.callId = value
        }

    override val myRole: DirectCallUserRole = if (amICallee) DirectCallUserRole.CALLEE else DirectCallUserRole.CALLER
    override var caller: DirectCallUser? = null
        private set
    override var callee: DirectCallUser? = null
        private set
    /**
     * Picks by role: for a callee the local user is the callee and the remote user is the caller,
     * and the reverse for a caller.
     */
    override val localUser: DirectCallUser?
        get() = if (amICallee) callee else caller
    override val remoteUser: DirectCallUser?
        get() = if (amICallee) caller else callee
    override val endedBy: DirectCallUser?
        get() = callLog?.endedBy

    override var startedAt: Long = 0L
        private set
    private var endedAt: Long = 0L
    /**
     * Zero until media starts; it runs against the clock until updateEndedAt freezes it. Example:
     * startedAt 1000 and endedAt 0 at time 6000 gives 5000; after updateEndedAt at 9000 it stays
     * 8000.
     */
    override val duration: Long
        get() = if (startedAt == 0L) 0L else (if (endedAt > 0L) endedAt else System.currentTimeMillis()) - startedAt

    var localEndResult: DirectCallEndResult? = null
    private var requestedEndResult: DirectCallEndResult? = null
    /**
     * Priority runs local result, then the server log's result unless it is NONE, then the result
     * implied by the end request sent, then NONE. Example: after a DeclineRequest with no ack yet
     * this reads DECLINED; a later call log reading COMPLETED overrides it, but a local
     * OTHER_DEVICE_ACCEPTED beats both.
     */
    override val endResult: DirectCallEndResult
        get() = localEndResult ?: callLog?.endResult?.takeIf { it != DirectCallEndResult.NONE }
            ?: requestedEndResult ?: DirectCallEndResult.NONE
    /**
     * Assigned only through updateCallLog, so the first log received is kept and later ones are
     * ignored.
     */
    override var callLog: DirectCallLog? = null
        private set

    /**
     * True from an end request until its ack (or the failure of it) comes back.
     */
    @Volatile
    var isEndAckPending = false
        private set

    /**
     * A call counts as ended from the ending state onward, not only once fully ended.
     */
    override val isEnded: Boolean
        get() = currentState.let { it is DirectCallEndingState || it is DirectCallEndedState }
    override val isOngoing: Boolean
        get() = !isEnded

    /**
     * Before a client exists this falls back to the options, so an audio call always reports
     * false.
     */
    override val isLocalVideoEnabled: Boolean
        get() = activePeerConnectionClient?.isLocalVideoEnabled ?: (isVideoCall && callOptions.isVideoEnabled)
    /**
     * Assumed on for a video call until a VideoStatusPushCommand says otherwise.
     */
    override var isRemoteVideoEnabled: Boolean = isVideoCall
        private set
    override val isLocalAudioEnabled: Boolean
        get() = activePeerConnectionClient?.isLocalAudioEnabled ?: callOptions.isAudioEnabled
    override var isRemoteAudioEnabled: Boolean = true
        private set

    override val currentAudioDevice: AudioDevice?
        get() = activePeerConnectionClient?.currentAudioDevice
    override val availableAudioDevices: Set<AudioDevice>
        get() = activePeerConnectionClient?.availableAudioDevices ?: emptySet()
    override val currentVideoDevice: VideoDevice?
        get() = activePeerConnectionClient?.currentVideoDevice
    override val availableVideoDevices: List<VideoDevice>
        get() = activePeerConnectionClient?.availableVideoDevices ?: emptyList()

    /**
     * Replaced wholesale by setCustomItems and never mutated; the public getter hands out a copy
     * through toMap.
     */
    private var _customItems: Map<String, String> = customItems ?: emptyMap()
    /**
     * Starts at Long.MIN_VALUE so the first stamped snapshot always passes the age check in
     * setCustomItems.
     */
    private var customItemsUpdatedAt = Long.MIN_VALUE
    override val customItems: Map<String, String>
        get() = _customItems.toMap()

    override var localRecordingStatus: RecordingStatus = RecordingStatus.NONE
        private set
    override var remoteRecordingStatus: RecordingStatus = RecordingStatus.NONE
        private set
    override val isLocalScreenShareEnabled: Boolean
        get() = activePeerConnectionClient?.isScreenSharing ?: false

    /**
     * The local flag changes only after a HoldRequest ack succeeds, and the remote flag comes from
     * HoldPushCommand; the call counts as on hold if either is set.
     */
    private var isLocalOnHold = false
    private var isRemoteOnHold = false
    override val isOnHold: Boolean
        get() = isLocalOnHold || isRemoteOnHold

    /**
     * Null until createOrGetPeerConnectionClient runs; the getters above fall back to options or
     * empty values while it is null.
     */
    var activePeerConnectionClient: PeerConnectionClient? = null
        private set
    /**
     * The client's id on the wire; the first offer or answer goes without it.
     */
    private val peerConnectionId = UUID.randomUUID().toString()
    /**
     * Read and then overwritten in onLocalDescription; candidates and removals sent before the
     * first local description carry null.
     */
    private var signalingPeerConnectionId: String? = null

    /**
     * Setting it also pushes the credential into the active client when one exists.
     */
    var peerConnectionClientConfiguration: TurnCredential? = null
        set(value) {
            field = value
            activePeerConnectionClient?.setConfiguration(value)
        }
    var remoteConstraints: Map<String, Boolean>? = null
    var remoteCapabilities: List<Capability>? = null

    private var listener: DirectCallListener? = null
    private var localVideoView: SendBirdVideoView? = null
    private var remoteVideoView: SendBirdVideoView? = null
    private var recorder: Recorder? = null
    private var aliveTimer: Timer? = null
    private var statsTimer: Timer? = null
    /**
     * Makes release() run its teardown at most once.
     */
    private var isReleased = false

    /**
     * Goes through stateManager, so it also needs start() to have run.
     */
    private val currentState: DirectCallState
        get() = stateManager.currentState
    /**
     * Reconnecting still counts as connected, so screen share, recording and capture stay allowed
     * during a reconnect.
     */
    private val isConnected: Boolean
        get() = currentState.let { it is DirectCallConnectedState || it is DirectCallReconnectingState }

    /**
     * Every call instance initializes the call manager's sound manager, and release() balances
     * this with a release call.
     */
    init {
        callManager.getSoundManager().init()
    }

    /**
     * Builds the state manager around the first state and enters it.
     */
    internal fun start(initialState: DirectCallState) {
        // stateManager is assigned before onCreate runs, so states entered from onCreate can
        // already call back into this call.
        stateManager = DirectCallStateManager(this, initialState)
        stateManager.onCreate()
    }

    // DirectCall

    override fun setListener(listener: DirectCallListener?) {
        Logger.i("${tag()} setListener(listener: $listener)")
        this.listener = listener
    }

    override fun accept(params: AcceptParams?) {
        Logger.i("${tag()} accept()")
        // Options from the accept params replace the stored ones before the state accepts, so
        // whatever the state applies (see applyCallOptions) uses them.
        params?.callOptions?.let { callOptions = it }
        // Other active calls are put on hold before this call is accepted.
        if (params?.holdActiveCall == true) callManager.holdActiveCalls(this)
        stateManager.accept()
    }

    override fun end() {
        Logger.i("${tag()} end()")
        stateManager.end()
    }

    override fun startVideo() {
        Logger.i("${tag()} startVideo()")
        setLocalVideoEnabled(true)
    }

    override fun stopVideo() {
        Logger.i("${tag()} stopVideo()")
        setLocalVideoEnabled(false)
    }

    override fun muteMicrophone(): Boolean {
        Logger.i("${tag()} muteMicrophone()")
        return setLocalAudioEnabled(false)
    }

    override fun unmuteMicrophone(): Boolean {
        Logger.i("${tag()} unmuteMicrophone()")
        return setLocalAudioEnabled(true)
    }

    override fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?) {
        Logger.i("${tag()} selectAudioDevice(audioDevice: $audioDevice)")
        // Runs on the UI thread, and the result is reported on the thread chosen by
        // runOnThreadOption. With no client the selection counts as failed.
        SendBirdCall.runOnUIThread {
            val isSuccessful = activePeerConnectionClient?.selectAudioDevice(audioDevice) ?: false
            val e = if (isSuccessful) null else SendBirdException.getSendBirdException(SendBirdError.ERR_CHANGING_AUDIO_DEVICE)
            SendBirdCall.runOnThreadOption { handler?.onResult(e) }
        }
    }

    override fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?) {
        Logger.i("${tag()} selectVideoDevice(videoDevice: ${videoDevice.deviceName})")
        // The error branch runs only when there is no client; otherwise the client reports to the
        // handler itself.
        activePeerConnectionClient?.selectVideoDevice(videoDevice, handler)
            ?: SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH)) }
    }

    override fun switchCamera(handler: CompletionHandler?) {
        Logger.i("${tag()} switchCamera()")
        activePeerConnectionClient?.switchCamera(handler)
            ?: SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH)) }
    }

    override fun startScreenShare(mediaProjectionPermissionResultData: Intent, handler: CompletionHandler?) {
        Logger.i("${tag()} startScreenShare()")
        // Checks run in order and the first match wins. For example, an unconnected audio call
        // gets the audio-call error, not the not-connected one.
        val error = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> SendBirdError.ERR_NOT_SUPPORTED_OS_VERSION_FOR_SCREEN_SHARE
            !isVideoCall -> SendBirdError.ERR_SCREEN_SHARE_RESTRICTED_FROM_AUDIO_CALL
            !isConnected -> SendBirdError.ERR_SCREEN_SHARE_REQUEST_BEFORE_CALL_IS_CONNECTED
            isOnHold -> SendBirdError.ERR_MEDIA_STREAM_NOT_ALLOWED_ON_HOLD
            isLocalScreenShareEnabled -> SendBirdError.ERR_SCREEN_SHARE_ALREADY_IN_PROGRESS
            // The client's startScreenShare is called only if every earlier check passed; a false
            // or null result still maps to the audio-call error code.
            activePeerConnectionClient?.startScreenShare(mediaProjectionPermissionResultData) != true ->
                SendBirdError.ERR_SCREEN_SHARE_RESTRICTED_FROM_AUDIO_CALL
            else -> null
        }
        SendBirdCall.runOnThreadOption { handler?.onResult(error?.let { SendBirdException.getSendBirdException(it) }) }
    }

    override fun stopScreenShare(handler: CompletionHandler?) {
        Logger.i("${tag()} stopScreenShare()")
        val isStopped = activePeerConnectionClient?.stopScreenShare() ?: false
        val e = if (isStopped) null else SendBirdException.getSendBirdException(SendBirdError.ERR_NO_SCREEN_SHARE_EXISTS)
        SendBirdCall.runOnThreadOption { handler?.onResult(e) }
    }

    override fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?) {
        Logger.i("${tag()} startRecording(recordingType: ${options.recordingType})")
        val pcc = activePeerConnectionClient
        val callId = callId
        // Same first-match-wins order as screen share; the recorder check comes last, so a second
        // request while connected gets ERR_RECORDING_ALREADY_IN_PROGRESS.
        val error = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 -> SendBirdError.ERR_NOT_SUPPORTED_OS_VERSION_FOR_RECORDING
            !isConnected || pcc == null || callId == null -> SendBirdError.ERR_CALL_NOT_CONNECTED_YET
            // Audio calls accept only the two audio-only recording types.
            !isVideoCall && options.recordingType != RecordingOptions.RecordingType.REMOTE_AUDIO_ONLY &&
                options.recordingType != RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS -> SendBirdError.ERR_WRONG_RECORDING_TYPE_FOR_AUDIO_CALL
            recorder != null -> SendBirdError.ERR_RECORDING_ALREADY_IN_PROGRESS
            else -> null
        }
        // Repeats the null checks so pcc and callId are non-null from here on; the fallback error
        // code is used only if error is null here.
        if (error != null || pcc == null || callId == null) {
            SendBirdCall.runOnThreadOption { handler?.onResult(null, SendBirdException.getSendBirdException(error ?: SendBirdError.ERR_FAILED_TO_START_RECORDING)) }
            return
        }
        val newRecorder = Recorder(callId, options)
        // A finished or failed recording is routed through onRecordingFinished to the call
        // manager.
        newRecorder.recordingListener = { recordingId, recordingOptions, path, e -> onRecordingFinished(recordingId, recordingOptions, path, e) }
        // Encoders use the default resolution and the client's EGL context. If setup throws,
        // nothing is stored and no status is sent; a non-SendBird exception is reported as
        // ERR_FAILED_TO_START_RECORDING.
        try {
            newRecorder.initEncoders(pcc.eglBaseContext, DEFAULT_RESOLUTION.width, DEFAULT_RESOLUTION.height)
        } catch (e: Exception) {
            val exception = e as? SendBirdException ?: SendBirdException.getSendBirdException(SendBirdError.ERR_FAILED_TO_START_RECORDING)
            SendBirdCall.runOnThreadOption { handler?.onResult(null, exception) }
            return
        }
        // The recorder is stored on both the call and the client, the peer is told RECORDING with
        // the type, and only then does the handler get the new recording id.
        recorder = newRecorder
        pcc.recorder = newRecorder
        localRecordingStatus = RecordingStatus.RECORDING
        commandSender.send(RecordingStatusRequest(callId, RecordingStatus.RECORDING, options.recordingType))
        SendBirdCall.runOnThreadOption { handler?.onResult(newRecorder.recordingId, null) }
    }

    override fun stopRecording(recordingId: String): Boolean {
        Logger.i("${tag()} stopRecording(recordingId: $recordingId)")
        val current = recorder
        // Returns false when nothing is recording or the id belongs to another recording.
        if (current == null || current.recordingId != recordingId) return false
        stopRecorder(current)
        return true
    }

    override fun setLocalVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()} setLocalVideoView(videoView: $videoView)")
        // The view is kept for captureLocalVideoView and forwarded on the UI thread to the client
        // if one exists.
        localVideoView = videoView
        SendBirdCall.runOnUIThread { activePeerConnectionClient?.setLocalVideoView(videoView) }
    }

    override fun setRemoteVideoView(videoView: SendBirdVideoView?) {
        Logger.i("${tag()} setRemoteVideoView(videoView: $videoView)")
        // The view is kept for captureRemoteVideoView and forwarded on the UI thread to the client
        // if one exists.
        remoteVideoView = videoView
        SendBirdCall.runOnUIThread { activePeerConnectionClient?.setRemoteVideoView(videoView) }
    }

    override fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?) {
        Logger.i("${tag()} updateCustomItems(customItems: $customItems)")
        // Without a call id nothing is sent, and the handler gets an error built from the text
        // "Call ID".
        val callId = callId ?: return SendBirdCall.runOnThreadOption {
            handler?.onResult(null, null, SendBirdException.getSendBirdException("Call ID"))
        }
        commandSender.send(UpdateCustomItemsRequest(callId, customItems)) { response, e ->
            val result = response as? UpdateCustomItemsResponse
            // The local copy changes only on success with items present, and setCustomItems may
            // still drop the snapshot if a newer one is held; the handler gets the response either
            // way.
            if (e == null && result?.customItems != null) setCustomItems(result.customItems, result.affectedAt)
            SendBirdCall.runOnThreadOption { handler?.onResult(result?.customItems, result?.updatedKeys, e) }
        }
    }

    override fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?) {
        Logger.i("${tag()} deleteCustomItems(customItemKeys: $customItemKeys)")
        val callId = callId ?: return SendBirdCall.runOnThreadOption {
            handler?.onResult(null, null, SendBirdException.getSendBirdException("Call ID"))
        }
        // Null keys are passed to the request unchanged; deleteAllCustomItems relies on this to
        // delete everything.
        commandSender.send(DeleteCustomItemsRequest(callId, customItemKeys)) { response, e ->
            val result = response as? DeleteCustomItemsResponse
            if (e == null && result?.customItems != null) setCustomItems(result.customItems, result.affectedAt)
            SendBirdCall.runOnThreadOption { handler?.onResult(result?.customItems, result?.deletedKeys, e) }
        }
    }

    override fun deleteAllCustomItems(handler: CustomItemsHandler?) {
        deleteCustomItems(null, handler)
    }

    override fun captureLocalVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()} captureLocalVideoView()")
        captureVideoView(localVideoView, handler)
    }

    override fun captureRemoteVideoView(handler: CaptureVideoViewHandler?) {
        Logger.i("${tag()} captureRemoteVideoView()")
        captureVideoView(remoteVideoView, handler)
    }

    override fun hold(handler: CompletionHandler?) {
        Logger.i("${tag()} hold()")
        // Only a local hold blocks this, so a call the peer put on hold can still be held locally.
        if (isLocalOnHold) {
            return SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(SendBirdError.ERR_CALL_ALREADY_ON_HOLD)) }
        }
        sendHoldRequest(true, handler)
    }

    override fun unhold(force: Boolean, handler: CompletionHandler?) {
        Logger.i("${tag()} unhold(force: $force)")
        // Without force, unhold fails while another call is active; with force, the other calls
        // are held first and then this one is resumed.
        val error = when {
            !isLocalOnHold -> SendBirdError.ERR_CALL_NOT_PUT_ON_HOLD_BY_LOCAL_USER
            !force && callManager.hasActiveCall(this) -> SendBirdError.ERR_ANOTHER_CALL_IN_PROGRESS
            else -> null
        }
        if (error != null) {
            return SendBirdCall.runOnThreadOption { handler?.onResult(SendBirdException.getSendBirdException(error)) }
        }
        if (force) callManager.holdActiveCalls(this)
        sendHoldRequest(false, handler)
    }

    // Used by the states and the call manager

    /**
     * Only one peer connection client is used; the id is accepted for the states' call form.
     */
    fun createOrGetPeerConnectionClient(peerConnectionId: String?): PeerConnectionClient? {
        // Returns the existing client so every state shares one; a new one is built only on the
        // first call.
        activePeerConnectionClient?.let { return it }
        Logger.v("${tag()} createOrGetPeerConnectionClient(peerConnectionId: $peerConnectionId)")
        // The caller side is the initiator, and video starts on only for a video call whose
        // options enable it.
        val pcc = PeerConnectionClient(
            context,
            !amICallee,
            PeerConnectionParameters(videoCallEnabled = isVideoCall),
            true,
            callOptions.isAudioEnabled,
            isVideoCall && callOptions.isVideoEnabled,
            callOptions.frontCamera
        )
        // The call becomes the client's event sink before the client is published.
        pcc.peerConnectionClientEvent = this
        activePeerConnectionClient = pcc
        // Runs after activePeerConnectionClient is assigned, because setLocalVideoView and
        // setRemoteVideoView forward views to the active client.
        setVideoViews(callOptions)
        return pcc
    }

    /**
     * Applies the accepted call options to the client made while ringing.
     */
    fun applyCallOptions(pcc: PeerConnectionClient?) {
        pcc?.setAudioEnabled(callOptions.isAudioEnabled)
        // The video flag is applied only on video calls.
        if (isVideoCall) pcc?.setVideoEnabled(callOptions.isVideoEnabled, true)
        val position = if (callOptions.frontCamera) VideoDevice.Position.FRONT else VideoDevice.Position.BACK
        // The camera switches only when the current position differs; the first device at the
        // wanted position is chosen, and with none the camera stays as it is.
        if (pcc != null && pcc.currentVideoDevice?.position != position) {
            pcc.availableVideoDevices.firstOrNull { it.position == position }?.let { pcc.selectVideoDevice(it, null) }
        }
        setVideoViews(callOptions)
        // Tells the peer about any muted audio or stopped video the options set.
        sendChangedStatus()
    }

    private fun setVideoViews(options: CallOptions) {
        options.localVideoView?.let { setLocalVideoView(it) }
        options.remoteVideoView?.let { setRemoteVideoView(it) }
    }

    /**
     * Also copies both user ids into statsManager; a null user leaves a null id there.
     */
    fun setCallUser(caller: DirectCallUser?, callee: DirectCallUser?) {
        this.caller = caller
        this.callee = callee
        statsManager.callerId = caller?.userId
        statsManager.calleeId = callee?.userId
    }

    /**
     * Records the dial time and starts the dialing sound before the request goes out.
     */
    fun sendDialRequest(calleeId: String) {
        statsManager.setDialTime()
        playSound(SendBirdCall.SoundType.DIALING)
        // Custom items go only when non-empty, else null. A reply of the wrong type becomes an
        // empty DialResponse with ERR_WRONG_RESPONSE unless a transport error is already set.
        commandSender.send(DialRequest(calleeId, isVideoCall, _customItems.takeIf { it.isNotEmpty() })) { response, e ->
            stateManager.handleReceivedCommand(response as? DialResponse ?: DialResponse(), e ?: wrongResponse(response, DialResponse::class.java))
        }
    }

    /**
     * Both this and abort stop the dialing sound; they differ only in the end result recorded.
     */
    fun onDialFailed() {
        localEndResult = DirectCallEndResult.DIAL_FAILED
        stopSound(SendBirdCall.SoundType.DIALING)
    }

    fun abort() {
        localEndResult = DirectCallEndResult.CANCELED
        stopSound(SendBirdCall.SoundType.DIALING)
    }

    /**
     * The setup start time is recorded even when a missing call id stops the request from being
     * sent.
     */
    fun sendAcceptRequest() {
        statsManager.setCallSetupStartedTime()
        val callId = callId ?: return
        commandSender.send(AcceptRequest(callId)) { response, e ->
            stateManager.handleReceivedCommand(response as? AcceptResponse ?: AcceptResponse(), e ?: wrongResponse(response, AcceptResponse::class.java))
        }
    }

    /**
     * Marks the end ack as pending and records the result the request implies, so endResult has a
     * value before the server answers; other request types leave it null.
     */
    fun sendBaseEndRequest(request: BaseEndRequest) {
        Logger.v("${tag()} sendBaseEndRequest(${request.javaClass.simpleName})")
        isEndAckPending = true
        requestedEndResult = when (request) {
            is CancelRequest -> DirectCallEndResult.CANCELED
            is DeclineRequest -> DirectCallEndResult.DECLINED
            is EndRequest -> DirectCallEndResult.COMPLETED
            is NoAnswerRequest -> DirectCallEndResult.NO_ANSWER
            is TimeoutRequest -> DirectCallEndResult.TIMED_OUT
            is ConnectionLostRequest -> DirectCallEndResult.CONNECTION_LOST
            is UnknownEndRequest -> DirectCallEndResult.UNKNOWN
            else -> null
        }
        // The response's call log is stored before the flag clears and the state handles the ack,
        // so the state already sees the server's end result.
        commandSender.send(request) { response, e ->
            (response as? BaseEndResponse)?.callLog?.let { updateCallLog(it) }
            isEndAckPending = false
            // Falls back to a plain EndResponse when the reply is missing or of the wrong type.
            stateManager.handleReceivedCommand(response as? BaseEndResponse ?: EndResponse(), e ?: wrongResponse(response, BaseEndResponse::class.java))
        }
    }

    /**
     * Tells the peer about audio or video turned off before the call id was known.
     */
    fun sendChangedStatus() {
        // Only "off" statuses are sent, and nothing is sent until the call id is known.
        val callId = callId ?: return
        if (!isLocalAudioEnabled) commandSender.send(AudioStatusRequest(callId, false))
        if (isVideoCall && !isLocalVideoEnabled) commandSender.send(VideoStatusRequest(callId, false))
    }

    /**
     * Restarting cancels the previous timer first. The timer thread is a daemon, so it does not
     * keep the process alive.
     */
    fun startAliveTimer() {
        aliveTimer?.cancel()
        aliveTimer = Timer("AliveTimer", true).apply {
            schedule(ALIVE_INTERVAL, ALIVE_INTERVAL) {
                // Ticks are skipped while the call id is null.
                val callId = callId ?: return@schedule
                commandSender.send(AliveRequest(callId)) { _, e ->
                    // The server no longer knows the call: end it locally.
                    if (e?.code == SendBirdError.ERR_CALL_DOES_NOT_EXIST) stateManager.unknownEnd()
                }
            }
        }
    }

    fun startAudioManager() {
        activePeerConnectionClient?.startAudioManagement()
    }

    /**
     * The first sample runs at once, and the period is at least 100 ms: an interval of 50 gives
     * 100 and 1000 stays 1000. Restarting cancels the earlier timer.
     */
    fun startStatsTimer(isReconnected: Boolean) {
        statsManager.isReconnected = isReconnected
        statsTimer?.cancel()
        statsTimer = Timer("StatsTimer", true).apply {
            schedule(0L, callManager.statsMeasureInterval.toLong().coerceAtLeast(100L)) {
                activePeerConnectionClient?.getStats(statsManager)
            }
        }
    }

    fun stopStatsTimer() {
        statsTimer?.cancel()
        statsTimer = null
    }

    fun playSound(soundType: SendBirdCall.SoundType) {
        callManager.getSoundManager().playSound(soundType)
    }

    fun stopSound(soundType: SendBirdCall.SoundType) {
        callManager.getSoundManager().stopSound(soundType)
    }

    /**
     * RINGING goes straight to the call manager on the caller's thread; the others are posted, and
     * with no listener set they are dropped.
     */
    fun dispatchEvent(type: DirectCallEventType) {
        Logger.v("${tag()} dispatchEvent(type: $type)")
        if (type == DirectCallEventType.RINGING) {
            callManager.onRinging(this)
            return
        }
        SendBirdCall.runOnThreadOption {
            // The listener is read when the task runs, not when it is posted.
            val listener = listener ?: return@runOnThreadOption
            when (type) {
                DirectCallEventType.ESTABLISHED -> listener.onEstablished(this)
                DirectCallEventType.CONNECTED -> listener.onConnected(this)
                DirectCallEventType.RECONNECTING -> listener.onReconnecting(this)
                DirectCallEventType.RECONNECTED -> listener.onReconnected(this)
                DirectCallEventType.ENDED -> listener.onEnded(this)
                DirectCallEventType.RINGING -> {}
            }
        }
    }

    fun createOffer(isIceRestart: Boolean) {
        Logger.v("${tag()} createOffer(isIceRestart: $isIceRestart)")
        activePeerConnectionClient?.createOffer()
    }

    fun setRemoteDescription(type: SessionDescription.Type, sdp: String, peerConnectionId: String?) {
        Logger.v("${tag()} setRemoteDescription(type: $type, peerConnectionId: $peerConnectionId)")
        activePeerConnectionClient?.setRemoteDescription(SessionDescription(type, sdp))
    }

    fun addRemoteIceCandidate(candidate: IceCandidate, peerConnectionId: String?) {
        activePeerConnectionClient?.addRemoteIceCandidate(candidate)
    }

    fun removeRemoteIceCandidates(candidates: Array<IceCandidate>, peerConnectionId: String?) {
        activePeerConnectionClient?.removeRemoteIceCandidates(candidates)
    }

    fun updateStartedAt() {
        // Only the first call sets it, so reconnects keep the original start time and isActive
        // turns true from here on.
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
    }

    fun updateEndedAt() {
        endedAt = System.currentTimeMillis()
    }

    private fun updateCallLog(callLog: DirectCallLog) {
        // First log wins, whether it came from an ack or a push.
        if (this.callLog == null) this.callLog = callLog
    }

    /**
     * Stops everything the call holds: timers, recording, media and its share of the sounds. Safe
     * to call more than once.
     */
    @Synchronized
    fun release() {
        // @Synchronized together with the flag makes every later call a no-op.
        if (isReleased) return
        isReleased = true
        Logger.v("${tag()} release()")
        // Timers stop first so no alive or stats tick reaches a closed client. The recorder is
        // stopped next, which sends the NONE status, and the client is closed after that.
        aliveTimer?.cancel()
        aliveTimer = null
        stopStatsTimer()
        recorder?.let { stopRecorder(it) }
        activePeerConnectionClient?.close()
        // Balances the sound manager init done in this call's init block.
        callManager.getSoundManager().release()
    }

    /**
     * A command routed to this call by the call manager.
     */
    internal fun onCommandReceived(command: Command) {
        Logger.v("${tag()} onCommandReceived(command: ${command.javaClass.simpleName})")
        when (command) {
            is BaseEndPushCommand -> {
                // The log is stored before the state reacts, so endResult can already read it.
                command.callLog?.let { updateCallLog(it) }
                stateManager.handleReceivedCommand(command)
            }
            is OtherDeviceAcceptedPushCommand -> {
                // Marked only while ringing; localEndResult outranks the server log in endResult.
                if (currentState is DirectCallRingingState) localEndResult = DirectCallEndResult.OTHER_DEVICE_ACCEPTED
                stateManager.handleReceivedCommand(command)
            }
            is OtherDeviceDeclinedPushCommand -> {
                // Ends a ringing call the same way as a decline ack.
                command.callLog?.let { updateCallLog(it) }
                // The push is replaced by an empty DeclineResponse, so the state handles it the
                // same way as a decline ack.
                stateManager.handleReceivedCommand(DeclineResponse())
            }
            is DialReceivedPushCommand -> statsManager.setPostDialDelay()
            is TurnChangedPushCommand -> peerConnectionClientConfiguration = command.turnCredential
            is AudioStatusPushCommand -> {
                isRemoteAudioEnabled = command.isAudioEnabled
                dispatchToListener { it.onRemoteAudioSettingsChanged(this) }
            }
            is VideoStatusPushCommand -> {
                isRemoteVideoEnabled = command.isVideoEnabled
                dispatchToListener { it.onRemoteVideoSettingsChanged(this) }
            }
            is RecordingStatusPushCommand -> {
                // A missing status counts as NONE.
                remoteRecordingStatus = command.recordingStatus ?: RecordingStatus.NONE
                dispatchToListener { it.onRemoteRecordingStatusChanged(this) }
            }
            is HoldPushCommand -> {
                // The media hold follows the combined flags, and the listener hears isLocal =
                // false.
                isRemoteOnHold = command.isOnHold
                updateHold()
                dispatchToListener { it.onUserHoldStatusChanged(this, false, command.isOnHold) }
            }
            is UpdateCustomItemsPushCommand -> {
                // A push without keys is ignored entirely, even if it carries items.
                val keys = command.updatedKeys ?: return
                // The listener is told only when the snapshot is not older than the held one.
                if (setCustomItems(command.customItems, command.affectedAt)) {
                    dispatchToListener { it.onCustomItemsUpdated(this, keys) }
                }
            }
            is DeleteCustomItemsPushCommand -> {
                val keys = command.deletedKeys ?: return
                if (setCustomItems(command.customItems, command.affectedAt)) {
                    dispatchToListener { it.onCustomItemsDeleted(this, keys) }
                }
            }
            else -> stateManager.handleReceivedCommand(command)
        }
    }

    /**
     * Active: media has started (an offer or answer was applied), the call is not ended and the
     * local user has not put it on hold.
     */
    internal val isActive: Boolean
        get() = !isEnded && !isLocalOnHold && startedAt > 0L

    // PeerConnectionClientEvent

    override fun onLocalDescription(isInitiator: Boolean, sdp: SessionDescription) {
        // Without a call id the description is dropped and not queued.
        val callId = callId ?: return
        // The old id is captured before it is overwritten, so the first offer or answer carries
        // the earlier value and every later one carries peerConnectionId.
        val id = signalingPeerConnectionId
        signalingPeerConnectionId = peerConnectionId
        // The SDP text is compressed before it goes on the wire.
        val compressed = compress(sdp.description)
        // Anything that is not an offer is sent as an answer.
        val request = if (sdp.type == SessionDescription.Type.OFFER) {
            OfferRequest(callId, compressed, id)
        } else {
            AnswerRequest(callId, compressed, id)
        }
        commandSender.send(request)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        val callId = callId ?: return
        // Candidates are tagged with the signaling id, which stays null until the first local
        // description is sent.
        commandSender.send(CandidateRequest(callId, candidate.toCandidate(), signalingPeerConnectionId))
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        val callId = callId ?: return
        commandSender.send(RemoveCandidatesRequest(callId, candidates.map { it.toCandidate() }, signalingPeerConnectionId))
    }

    override fun onPeerConnectionConnected() {
        stateManager.onPeerConnectionConnected()
    }

    override fun onPeerConnectionReconnecting() {
        stateManager.onPeerConnectionReconnecting()
    }

    override fun onPeerConnectionClosed() {
        stateManager.onPeerConnectionClosed()
    }

    /**
     * Errors are only logged; the state does not change.
     */
    override fun onPeerConnectionError(description: String) {
        Logger.e("${tag()} onPeerConnectionError(description: $description)")
    }

    override fun onLocalVideoSettingsChanged() {
        dispatchToListener { it.onLocalVideoSettingsChanged(this) }
    }

    override fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>) {
        dispatchToListener { it.onAudioDeviceChanged(this, currentAudioDevice, availableAudioDevices) }
    }

    // Helpers

    private fun setLocalAudioEnabled(enable: Boolean): Boolean {
        // The peer is told only when the client reports a change and the call id is known; with no
        // client nothing changes and false is returned.
        val isChanged = activePeerConnectionClient?.setAudioEnabled(enable) ?: false
        if (isChanged) callId?.let { commandSender.send(AudioStatusRequest(it, enable)) }
        return isChanged
    }

    private fun setLocalVideoEnabled(enable: Boolean) {
        // Audio calls ignore video toggles, and with no client nothing changes.
        if (!isVideoCall) return
        val isChanged = activePeerConnectionClient?.setVideoEnabled(enable, false) ?: false
        if (isChanged) callId?.let { commandSender.send(VideoStatusRequest(it, enable)) }
    }

    private fun sendHoldRequest(isOnHold: Boolean, handler: CompletionHandler?) {
        val callId = callId ?: return SendBirdCall.runOnThreadOption {
            handler?.onResult(SendBirdException.getSendBirdException("Call ID"))
        }
        // The local flag, the media hold and the listener (isLocal = true) change only on a
        // correctly typed successful ack; the handler is told either way.
        commandSender.send(HoldRequest(callId, isOnHold)) { response, e ->
            val exception = e ?: wrongResponse(response, HoldResponse::class.java)
            if (exception == null) {
                isLocalOnHold = isOnHold
                updateHold()
                dispatchToListener { it.onUserHoldStatusChanged(this, true, isOnHold) }
            }
            SendBirdCall.runOnThreadOption { handler?.onResult(exception) }
        }
    }

    private fun updateHold() {
        // Media resumes only when neither side holds; a local unhold while the peer still holds
        // keeps media on hold.
        if (isOnHold) activePeerConnectionClient?.hold() else activePeerConnectionClient?.unhold()
    }

    private fun captureVideoView(videoView: SendBirdVideoView?, handler: CaptureVideoViewHandler?) {
        // First match wins, so an audio call always gets the audio-call error, even without a
        // view.
        val error = when {
            !isVideoCall -> SendBirdError.ERR_CAPTURE_NOT_ALLOWED_ON_AUDIO_CALL
            isOnHold -> SendBirdError.ERR_MEDIA_STREAM_NOT_ALLOWED_ON_HOLD
            videoView == null -> SendBirdError.ERR_VIDEO_VIEW_NOT_READY
            !isConnected -> SendBirdError.ERR_VIDEO_CALL_NOT_CONNECTED_YET
            else -> null
        }
        if (error != null || videoView == null) {
            return SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException.getSendBirdException(error ?: SendBirdError.ERR_VIDEO_VIEW_NOT_READY))
            }
        }
        // A null bitmap is reported as a failure to get the image.
        videoView.capture { bitmap ->
            val e = if (bitmap == null) SendBirdException.getSendBirdException(SendBirdError.FAILED_TO_GET_IMAGE_FROM_THE_MEDIA_STREAM) else null
            SendBirdCall.runOnThreadOption { handler?.onResult(bitmap, e) }
        }
    }

    /**
     * References are cleared before stop(), so the client stops feeding frames and a new recording
     * can start. The peer then gets a NONE status with the old recording's type.
     */
    private fun stopRecorder(current: Recorder) {
        recorder = null
        activePeerConnectionClient?.recorder = null
        current.stop()
        localRecordingStatus = RecordingStatus.NONE
        callId?.let { commandSender.send(RecordingStatusRequest(it, RecordingStatus.NONE, current.recordingOptions.recordingType)) }
    }

    private fun onRecordingFinished(recordingId: String, options: RecordingOptions, path: String?, e: SendBirdException?) {
        Logger.v("${tag()} onRecordingFinished(recordingId: $recordingId, path: $path, e: $e)")
        // Success needs both a path and no error; any other case is a failure, with
        // ERR_FAILED_TO_STOP_RECORDING when no error was given.
        if (path != null && e == null) {
            callManager.onRecordingSucceeded(this, recordingId, options, path)
        } else {
            callManager.onRecordingFailed(this, recordingId, e ?: SendBirdException.getSendBirdException(SendBirdError.ERR_FAILED_TO_STOP_RECORDING))
        }
    }

    /**
     * A newer server snapshot wins: items stamped earlier than the ones held are dropped.
     */
    @Synchronized
    private fun setCustomItems(customItems: Map<String, String>?, affectedAt: Long): Boolean {
        // Example: if the held stamp is 200, a snapshot at 150 is dropped and returns false, while
        // one at 200 is taken because the test is strict. A null map clears the items.
        if (customItemsUpdatedAt > affectedAt) return false
        _customItems = customItems ?: emptyMap()
        customItemsUpdatedAt = affectedAt
        return true
    }

    private fun dispatchToListener(action: (DirectCallListener) -> Unit) {
        SendBirdCall.runOnThreadOption { listener?.let(action) }
    }

    /**
     * A null response also counts as wrong; callers use this only when no transport error is
     * already set.
     */
    private fun wrongResponse(response: Command?, expected: Class<*>): SendBirdException? =
        if (expected.isInstance(response)) null else SendBirdException.getSendBirdException(SendBirdError.ERR_WRONG_RESPONSE)

    /**
     * Copies the candidate's mid, line index and SDP into the wire model.
     */
    private fun IceCandidate.toCandidate() = Candidate(sdpMid, sdpMLineIndex, sdp)

    /**
     * Log prefix showing the role and the current call id, which may print as null.
     */
    private fun tag() = "[DirectCall][${if (amICallee) "Callee" else "Caller"}][$callId]"
}
