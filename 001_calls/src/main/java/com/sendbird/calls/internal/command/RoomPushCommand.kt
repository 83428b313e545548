/*
 * Base for room pushes; Gson fills the message and room ids, and both are empty when missing.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal abstract class RoomPushCommand : PushCommand {
    @SerializedName("message_id")
    override val messageId: String = ""

    @SerializedName("room_id")
    val roomId: String = ""
}
