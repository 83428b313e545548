/*
 * Base for the media managers of each room type. Subclasses handle local and remote participants
 * entering, exiting and connecting, and choose audio devices; this class holds the shared room
 * context and the optional listener. Its mute and unmute helpers change the local audio track on a
 * given peer connection client. Only when that change took effect do they tell the server, and
 * they then apply the server's reply to the local participant.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedRequest
import com.sendbird.calls.internal.command.room.ParticipantAudioChangedResponse
import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.util.Logger

/**
 * Runs the room's media for one room type: it opens and closes the endpoints as participants come
 * and go, and carries out the participants' media commands.
 */
internal abstract class ParticipantManager(
    protected val roomContext: RoomContext,
    protected val listener: ParticipantManagerListener?
) {
    abstract fun getCurrentAudioDevice(): AudioDevice?
    abstract fun getAvailableAudioDevices(): Set<AudioDevice>
    abstract fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)
    abstract fun onLocalParticipantEntered(participant: LocalParticipant)
    abstract fun onLocalParticipantExited(participant: LocalParticipant)
    abstract fun onRemoteParticipantEntered(participant: RemoteParticipant)
    abstract fun onRemoteParticipantExited(participant: RemoteParticipant)
    abstract fun onRemoteParticipantConnected(participant: RemoteParticipant)

    protected fun muteMicrophone(pcc: PeerConnectionClient): Boolean = setAudioEnabled(pcc, false)

    protected fun unmuteMicrophone(pcc: PeerConnectionClient): Boolean = setAudioEnabled(pcc, true)

    /**
     * Like stop/startVideo: the server is told only when the local track changed, and its reply
     * updates the local participant.
     */
    private fun setAudioEnabled(pcc: PeerConnectionClient, enable: Boolean): Boolean {
        // A false result returns at once with no request sent, so callers can use the return value
        // to know whether the server was contacted.
        val isApplied = pcc.setAudioEnabled(enable)
        Logger.v("[ParticipantManager] setAudioEnabled(enable: $enable) isApplied: $isApplied")
        if (isApplied) {
            // The reply is handled asynchronously; an error, or a reply of another type, leaves
            // the local participant as it was.
            roomContext.commandSender.send(
                ParticipantAudioChangedRequest(
                    roomId = roomContext.roomId,
                    participantId = roomContext.localParticipant.participantId,
                    isAudioEnabled = enable
                )
            ) { response, _ ->
                (response as? ParticipantAudioChangedResponse)?.let {
                    roomContext.localParticipant.update(it.localParticipant)
                }
            }
        }
        return isApplied
    }
}
