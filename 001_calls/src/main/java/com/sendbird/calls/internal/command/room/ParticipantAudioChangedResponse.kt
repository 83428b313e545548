/*
 * Reply to the audio change, holding the participant as the server now returns it. The field is
 * lateinit, so a reply without "participant" throws when the field is read.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantAudioChangedResponse : ApiResponse {
    @SerializedName("participant")
    lateinit var localParticipant: ParticipantObject
        private set
}
