/*
 * Holds one room member's id, state and audio/video flags, seeded from a server participant object
 * and refreshed by update(). The changing fields are volatile, so a write on one thread is seen by
 * reads on another. update() changes the state for every participant but leaves a
 * LocalParticipant's flags alone. videoView is open so subclasses can act when a view is set.
 */
package com.sendbird.calls

import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.room.ParticipantAction

/**
 * A member of a room. The state, and a remote's audio/video flags, follow the server's participant object.
 */
open class Participant internal constructor(participantObject: ParticipantObject) {
    val participantId: String = participantObject.participantId
    @Volatile
    var state: ParticipantState = participantObject.state
        private set
    @Volatile
    internal var audioEnabled: Boolean = participantObject.isAudioOn
    @Volatile
    internal var videoEnabled: Boolean = participantObject.isVideoOn
    val isAudioEnabled: Boolean get() = audioEnabled
    val isVideoEnabled: Boolean get() = videoEnabled
    open var videoView: SendBirdVideoView? = null
    @Volatile
    internal var participantAction: ParticipantAction? = null

    internal fun update(participantObject: ParticipantObject) {
        state = participantObject.state
        // The local flags follow the local calls; a server reply or snapshot may be older.
        if (this is LocalParticipant) return
        audioEnabled = participantObject.isAudioOn
        videoEnabled = participantObject.isVideoOn
    }
}
