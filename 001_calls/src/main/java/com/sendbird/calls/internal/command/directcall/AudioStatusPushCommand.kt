/*
 * Holds a push with the remote audio flag; a missing flag reads as enabled, because it defaults to
 * true.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AudioStatusPushCommand : DirectCallPushCommand() {
    @SerializedName("is_audio_enabled")
    val isAudioEnabled: Boolean = true
}
