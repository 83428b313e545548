/*
 * Holds the push for an incoming call. It carries the video flag, both users, custom items and a
 * TURN credential. Like the end-type pushes, it also implements FcmPushCommand.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.DirectCallUser
import com.sendbird.calls.internal.command.FcmPushCommand
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class DialPushCommand : DirectCallPushCommand(), FcmPushCommand {
    /**
     * A missing flag means not a video call, because the default is false.
     */
    @SerializedName("is_video_call")
    val isVideoCall: Boolean = false

    @SerializedName("caller")
    val caller: DirectCallUser? = null

    @SerializedName("callee")
    val callee: DirectCallUser? = null

    @SerializedName("custom_items")
    val customItems: Map<String, String>? = null

    /**
     * Null when the JSON has no credential.
     */
    @SerializedName("turn_credential")
    val turnCredential: TurnCredential? = null
}
