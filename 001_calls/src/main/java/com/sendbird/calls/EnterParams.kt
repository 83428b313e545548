/*
 * A builder-style holder whose internal fields keep the last value set, so repeated setter calls
 * simply overwrite each other.
 */
package com.sendbird.calls

/**
 * Options for entering a room; each setter returns this so calls can be chained. Both are on by
 * default.
 */
class EnterParams {
    internal var audioEnabled: Boolean = true
    internal var videoEnabled: Boolean = true

    fun setAudioEnabled(audioEnabled: Boolean): EnterParams {
        this.audioEnabled = audioEnabled
        return this
    }

    fun setVideoEnabled(videoEnabled: Boolean): EnterParams {
        this.videoEnabled = videoEnabled
        return this
    }
}
