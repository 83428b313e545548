package com.sendbird.calls.handler

import com.sendbird.calls.AudioDevice
import com.sendbird.calls.DirectCall

/**
 * Listener to be invoked when a status about [DirectCall] changes.
 *
 * @see DirectCall
 */
abstract class DirectCallListener {
    /**
     * Called when the call is established.
     * @param call a [DirectCall] instance.
     */
    open fun onEstablished(call: DirectCall) {}

    /**
     * Called when the call is connected.
     * @param call a [DirectCall] instance.
     */
    abstract fun onConnected(call: DirectCall)

    /**
     * Called when the call is ended.
     * @param call a [DirectCall] instance.
     */
    abstract fun onEnded(call: DirectCall)

    /**
     * Called when remote video settings is changed.
     * @param call a [DirectCall] instance.
     */
    open fun onRemoteVideoSettingsChanged(call: DirectCall) {}

    /**
     * Called when local video settings is changed.
     * @param call a [DirectCall] instance.
     */
    open fun onLocalVideoSettingsChanged(call: DirectCall) {}

    /**
     * Called when remote audio settings is changed.
     * @param call a [DirectCall] instance.
     */
    open fun onRemoteAudioSettingsChanged(call: DirectCall) {}

    /**
     * Called when custom items of a call is updated.
     * @param call a [DirectCall] instance.
     * @param updatedKeys the list of [String] updated keys of a custom items.
     */
    open fun onCustomItemsUpdated(call: DirectCall, updatedKeys: List<String>) {}

    /**
     * Called when custom items of a call is deleted.
     * @param call a [DirectCall] instance.
     * @param deletedKeys the list of [String] deleted keys of a custom items.
     */
    open fun onCustomItemsDeleted(call: DirectCall, deletedKeys: List<String>) {}

    /**
     * Called when the call is reconnecting.
     * @param call a [DirectCall] instance.
     */
    open fun onReconnecting(call: DirectCall) {}

    /**
     * Called when the call is reconnected.
     * @param call a [DirectCall] instance.
     */
    open fun onReconnected(call: DirectCall) {}

    /**
     * Called when audio device is changed.
     * @param call a [DirectCall] instance.
     * @param currentAudioDevice The current [AudioDevice], or null.
     * @param availableAudioDevices A set of all available audio devices.
     */
    open fun onAudioDeviceChanged(
        call: DirectCall,
        currentAudioDevice: AudioDevice?,
        availableAudioDevices: Set<AudioDevice>
    ) {}

    /**
     * Called when the remote recording status changes.
     * @param call a [DirectCall] instance.
     */
    open fun onRemoteRecordingStatusChanged(call: DirectCall) {}

    /**
     * Called when the local or remote user is put on hold or released from hold.
     * @param call a [DirectCall] instance.
     * @param isLocalUser Whether the change concerns the local user.
     * @param isUserOnHold Whether that user is on hold.
     */
    open fun onUserHoldStatusChanged(call: DirectCall, isLocalUser: Boolean, isUserOnHold: Boolean) {}
}
