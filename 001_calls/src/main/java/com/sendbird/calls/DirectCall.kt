/*
 * Declares the contract for one direct call between a caller and a callee. It exposes read-only
 * state for participants, timing, end result, media and device status, recording, screen sharing
 * and hold, and it declares operations that change that state. Many operations report their
 * outcome through an optional handler. muteMicrophone, unmuteMicrophone and stopRecording return a
 * Boolean instead.
 */
package com.sendbird.calls

import android.content.Intent
import androidx.annotation.RequiresApi
import com.sendbird.calls.handler.CaptureVideoViewHandler
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler
import com.sendbird.calls.handler.DirectCallListener
import com.sendbird.calls.handler.RecordingStartedHandler

interface DirectCall {
    val callId: String?
    val isVideoCall: Boolean
    val myRole: DirectCallUserRole?

    val caller: DirectCallUser?
    val callee: DirectCallUser?
    val endedBy: DirectCallUser?
    val localUser: DirectCallUser?
    val remoteUser: DirectCallUser?

    val duration: Long
    val startedAt: Long
    val endResult: DirectCallEndResult
    val isEnded: Boolean
    val isOngoing: Boolean

    val isLocalVideoEnabled: Boolean
    val isRemoteVideoEnabled: Boolean
    val isLocalAudioEnabled: Boolean
    val isRemoteAudioEnabled: Boolean

    /**
     * Audio devices come as a Set, so they have no order and no duplicates, while video devices
     * come as an ordered List; the current device of either kind may be null.
     */
    val currentAudioDevice: AudioDevice?
    val availableAudioDevices: Set<AudioDevice>
    val currentVideoDevice: VideoDevice?
    val availableVideoDevices: List<VideoDevice>
    val customItems: Map<String, String>

    val callLog: DirectCallLog?

    val localRecordingStatus: RecordingStatus
    val remoteRecordingStatus: RecordingStatus
    val isLocalScreenShareEnabled: Boolean

    val isOnHold: Boolean

    fun setListener(listener: DirectCallListener?)

    fun accept(params: AcceptParams?)
    fun end()

    fun startVideo()
    fun stopVideo()

    fun muteMicrophone(): Boolean
    fun unmuteMicrophone(): Boolean

    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)
    fun selectVideoDevice(videoDevice: VideoDevice, handler: CompletionHandler?)
    fun switchCamera(handler: CompletionHandler?)

    /**
     * Lint enforces API 21 or higher through the androidx annotation, so callers on older versions
     * must guard this call; it takes the Intent returned for the media projection permission
     * request.
     */
    @RequiresApi(21)
    fun startScreenShare(mediaProjectionPermissionResultData: Intent, handler: CompletionHandler?)
    fun stopScreenShare(handler: CompletionHandler?)

    /**
     * Starting and stopping a recording both carry an API 18 minimum; stopping takes the recording
     * id and answers with a Boolean rather than a handler.
     */
    @RequiresApi(18)
    fun startRecording(options: RecordingOptions, handler: RecordingStartedHandler?)
    @RequiresApi(18)
    fun stopRecording(recordingId: String): Boolean

    fun setLocalVideoView(videoView: SendBirdVideoView?)
    fun setRemoteVideoView(videoView: SendBirdVideoView?)

    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?)
    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?)
    fun deleteAllCustomItems(handler: CustomItemsHandler?)

    fun captureLocalVideoView(handler: CaptureVideoViewHandler?)
    fun captureRemoteVideoView(handler: CaptureVideoViewHandler?)

    fun hold(handler: CompletionHandler?)
    fun unhold(force: Boolean, handler: CompletionHandler?)
}
