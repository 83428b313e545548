/*
 * Gives the app control over one participant's microphone, camera and video view, and is built
 * only through the internal companion factory from a ParticipantObject. Each control forwards to
 * the inherited participantAction with this participantId. The inherited audioEnabled or
 * videoEnabled flag changes only when that call reports the change as applied.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.room.ParticipantAction
import com.sendbird.calls.internal.util.Logger

class LocalParticipant private constructor(participantObject: ParticipantObject) : Participant(participantObject) {
    override var videoView: SendBirdVideoView? = null
        set(value) {
            Logger.v("[LocalParticipant] setVideoView(videoView: $value)")
            field = value
            // The setter stores the view first, so the videoView getter read here returns the new
            // value. With no participantAction the view is kept but not forwarded.
            participantAction?.setVideoView(participantId, true, videoView)
        }

    fun muteMicrophone() {
        Logger.v("[LocalParticipant] muteMicrophone()")
        // A null participantAction counts as not applied, so audioEnabled keeps its old value. The
        // same rule holds for unmute and for both video methods.
        val isApplied = participantAction?.muteMicrophone(participantId) ?: false
        if (isApplied) {
            this.audioEnabled = false
        }
    }

    fun unmuteMicrophone() {
        Logger.v("[LocalParticipant] unmuteMicrophone()")
        val isApplied = participantAction?.unmuteMicrophone(participantId) ?: false
        if (isApplied) {
            this.audioEnabled = true
        }
    }

    fun stopVideo() {
        val isApplied = participantAction?.stopVideo(participantId) ?: false
        if (isApplied) {
            this.videoEnabled = false
        }
    }

    fun startVideo() {
        val isApplied = participantAction?.startVideo(participantId) ?: false
        if (isApplied) {
            this.videoEnabled = true
        }
    }

    fun switchCamera(handler: CompletionHandler?) {
        participantAction?.switchCamera(participantId, handler)
    }

    companion object {
        @JvmSynthetic
        internal fun createLocalParticipant(participantObject: ParticipantObject): LocalParticipant {
            return LocalParticipant(participantObject)
        }
    }
}
