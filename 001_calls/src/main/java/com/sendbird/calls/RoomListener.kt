/*
 * Callbacks for room events: remote participants entering, exiting, starting streams or changing
 * media settings, audio device changes, custom item keys updated or deleted, room deletion, and
 * errors with an optional participant.
 */
package com.sendbird.calls

interface RoomListener {
    fun onRemoteParticipantEntered(participant: RemoteParticipant)
    fun onRemoteParticipantExited(participant: RemoteParticipant)
    fun onRemoteParticipantStreamStarted(participant: RemoteParticipant)
    fun onRemoteVideoSettingsChanged(participant: RemoteParticipant)
    fun onRemoteAudioSettingsChanged(participant: RemoteParticipant)
    fun onAudioDeviceChanged(currentAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
    fun onCustomItemsUpdated(updatedKeys: List<String>)
    fun onCustomItemsDeleted(deletedKeys: List<String>)
    fun onDeleted()
    fun onError(e: SendBirdException, participant: Participant?)
}
