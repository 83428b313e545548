/*
 * Per-participant media actions, keyed by participant id: the Boolean results tell whether a
 * request took effect, and switchCamera reports through its handler.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.SendBirdVideoView
import com.sendbird.calls.handler.CompletionHandler

internal interface ParticipantAction {

    fun setVideoView(participantId: String, isLocal: Boolean, videoView: SendBirdVideoView?)

    fun muteMicrophone(participantId: String): Boolean

    fun unmuteMicrophone(participantId: String): Boolean

    fun stopVideo(participantId: String): Boolean

    fun startVideo(participantId: String): Boolean

    fun switchCamera(participantId: String, handler: CompletionHandler?)
}
