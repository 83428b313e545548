/*
 * Holds a push with the remote video flag; a missing flag reads as enabled, because it defaults to
 * true.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class VideoStatusPushCommand : DirectCallPushCommand() {
    @SerializedName("is_video_enabled")
    val isVideoEnabled: Boolean = true
}
