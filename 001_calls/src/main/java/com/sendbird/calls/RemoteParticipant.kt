/*
 * Passes a newly set video view to the participant's action, when one is attached, so remote video
 * can reach that view.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.util.Logger

class RemoteParticipant internal constructor(participantObject: ParticipantObject) : Participant(participantObject) {
    override var videoView: SendBirdVideoView? = null
        set(value) {
            Logger.v("[RemoteParticipant] setVideoView(videoView: $value)")
            field = value
            participantAction?.setVideoView(participantId, false, value)
        }
}
