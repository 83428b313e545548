/*
 * Holds one room participant as Gson reads it, with defaults for absent fields: empty ids, state
 * ENTERED, and audio and video off. toLocalParticipant hands the whole object to
 * LocalParticipant's factory.
 */
package com.sendbird.calls.internal.model.room

import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.ParticipantState
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantObject(
    @SerializedName("participant_id") val participantId: String = "",
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("state") val state: ParticipantState = ParticipantState.ENTERED,
    @SerializedName("is_audio_on") val isAudioOn: Boolean = false,
    @SerializedName("is_video_on") val isVideoOn: Boolean = false
) {
    fun toLocalParticipant(): LocalParticipant = LocalParticipant.createLocalParticipant(this)
}
