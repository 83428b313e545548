/*
 * Callbacks a participant manager raises when a remote participant's stream is attached and when
 * the audio devices change.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.RemoteParticipant

internal interface ParticipantManagerListener {
    fun onAttached(participant: RemoteParticipant)
    fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
}
