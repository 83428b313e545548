/*
 * Collects the media choices a call is started or accepted with; each setter returns the same
 * instance so calls chain, and the fields are internal so only library code reads them. By default
 * audio, video and the front camera are on and both video views are unset, and DirectCallImpl
 * applies the video flag only when the call itself is a video call.
 */
package com.sendbird.calls

/**
 * Media settings a call starts with.
 */
class CallOptions {
    internal var isAudioEnabled: Boolean = true
    /**
     * Has no effect on an audio call: DirectCallImpl ANDs it with isVideoCall.
     */
    internal var isVideoEnabled: Boolean = true
    internal var frontCamera: Boolean = true
    internal var localVideoView: SendBirdVideoView? = null
    internal var remoteVideoView: SendBirdVideoView? = null

    fun setAudioEnabled(audioEnabled: Boolean): CallOptions {
        this.isAudioEnabled = audioEnabled
        return this
    }

    fun setVideoEnabled(videoEnabled: Boolean): CallOptions {
        this.isVideoEnabled = videoEnabled
        return this
    }

    fun setFrontCamera(frontCamera: Boolean): CallOptions {
        this.frontCamera = frontCamera
        return this
    }

    fun setLocalVideoView(localVideoView: SendBirdVideoView?): CallOptions {
        this.localVideoView = localVideoView
        return this
    }

    fun setRemoteVideoView(remoteVideoView: SendBirdVideoView?): CallOptions {
        this.remoteVideoView = remoteVideoView
        return this
    }
}
