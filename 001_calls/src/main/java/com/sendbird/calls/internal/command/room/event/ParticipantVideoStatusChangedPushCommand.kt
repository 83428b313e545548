/*
 * Room event carrying one participant after its video status changed. The field is lateinit, so a
 * push without "participant" throws when it is read.
 */
package com.sendbird.calls.internal.command.room.event

import com.sendbird.calls.internal.command.RoomPushCommand
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class ParticipantVideoStatusChangedPushCommand : RoomPushCommand() {
    @SerializedName("participant")
    lateinit var participant: ParticipantObject
        private set
}
