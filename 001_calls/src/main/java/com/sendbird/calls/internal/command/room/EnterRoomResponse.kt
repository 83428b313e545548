/*
 * Reply to entering a room, holding the room and this client's newly created participant.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.room.ParticipantObject
import com.sendbird.calls.internal.model.room.RoomObject
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class EnterRoomResponse : ApiResponse {
    /**
     * Both fields are lateinit. Reading either before Gson fills it, or when its key is missing,
     * throws UninitializedPropertyAccessException.
     */
    @SerializedName("room")
    lateinit var room: RoomObject
        private set

    /**
     * The participant just created for this client.
     */
    @SerializedName("participant")
    lateinit var localParticipant: ParticipantObject
        private set
}
