/*
 * Keeps the call's audio output in step with the outputs that exist, and tells the owner through
 * onChanged. start saves the phone's mode, speakerphone and mute settings, enters call mode,
 * listens for device changes on API 23+ and runs update; stop reverses this and restores the saved
 * values. update picks the next device, route applies it to Bluetooth SCO and the speakerphone,
 * and report calls onChanged only when something changed. The entry points are synchronized, so
 * device callbacks on the main looper never interleave with start, stop or select.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.sendbird.calls.AudioDevice
import com.sendbird.calls.internal.util.Logger

/**
 * Routes call audio through Android's AudioManager. While started, the mode is IN_COMMUNICATION
 * and a device change (as AudioManager reports it) is passed to [onChanged].
 */
internal class AudioDeviceManager(
    context: Context,
    private val isVideoCall: Boolean,
    private val onChanged: (AudioDevice?, Set<AudioDevice>) -> Unit
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * start and stop each act only once per switch of this flag, and update returns while it is
     * false, so a device callback that arrives after stop does nothing.
     */
    private var isStarted = false
    /**
     * start reads these three values before it changes anything, and stop writes them back.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeakerphoneOn = false
    private var savedMicrophoneMute = false
    /**
     * These hold what onChanged last received. update also diffs against lastAvailable to find
     * added devices, and stop clears both so the next start reports afresh.
     */
    private var lastAvailable: Set<AudioDevice> = emptySet()
    private var lastReported: AudioDevice? = null
    private var deviceCallback: AudioDeviceCallback? = null

    /**
     * PeerConnectionClient's getter reads this without the lock. It is null before start and after
     * stop.
     */
    @Volatile
    var currentAudioDevice: AudioDevice? = null
        private set

    /**
     * Rebuilt on every read and always holds SPEAKERPHONE. Example: on API 23+ with an earpiece
     * and a wired headset the result is {SPEAKERPHONE, WIRED_HEADSET}; once the headset is
     * unplugged it is {SPEAKERPHONE, EARPIECE}.
     */
    val availableAudioDevices: Set<AudioDevice>
        get() {
            val devices = mutableSetOf(AudioDevice.SPEAKERPHONE)
            var hasEarpiece = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach {
                    when (it.type) {
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> hasEarpiece = true
                        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_HEADSET -> devices.add(AudioDevice.WIRED_HEADSET)
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> devices.add(AudioDevice.BLUETOOTH)
                    }
                }
            } else {
                hasEarpiece = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            }
            @Suppress("DEPRECATION")
            if (audioManager.isWiredHeadsetOn) devices.add(AudioDevice.WIRED_HEADSET)
            // A plugged headset takes the earpiece's place.
            if (hasEarpiece && AudioDevice.WIRED_HEADSET !in devices) devices.add(AudioDevice.EARPIECE)
            return devices
        }

    @Synchronized
    fun start() {
        if (isStarted) return
        Logger.v("[AudioDeviceManager] start()")
        isStarted = true
        savedMode = audioManager.mode
        @Suppress("DEPRECATION")
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
        savedMicrophoneMute = audioManager.isMicrophoneMute
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = update()
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = update()
            }.also { audioManager.registerAudioDeviceCallback(it, Handler(Looper.getMainLooper())) }
        }
        // currentAudioDevice is still null here, so this first update always takes defaultDevice
        // and reports the initial state.
        update()
    }

    @Synchronized
    fun stop() {
        if (!isStarted) return
        Logger.v("[AudioDeviceManager] stop()")
        isStarted = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The callback is unregistered first, so no update runs while routing is torn down.
            deviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
        }
        deviceCallback = null
        // route(null) only ends Bluetooth SCO if it was in use; the speakerphone is then set back
        // from the saved value.
        route(null)
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
        audioManager.isMicrophoneMute = savedMicrophoneMute
        audioManager.mode = savedMode
        lastReported = null
        lastAvailable = emptySet()
    }

    @Synchronized
    fun select(audioDevice: AudioDevice): Boolean {
        Logger.v("[AudioDeviceManager] select($audioDevice)")
        val available = availableAudioDevices
        if (audioDevice !in available) return false
        route(audioDevice)
        report(available)
        return true
    }

    /**
     * A newly attached headset (Bluetooth first) is taken at once; a lost device falls back to the
     * default one.
     */
    @Synchronized
    private fun update() {
        if (!isStarted) return
        // Example: the current device is EARPIECE and lastAvailable is {SPEAKERPHONE, EARPIECE}.
        // When a headset is plugged in, available becomes {SPEAKERPHONE, WIRED_HEADSET}; EARPIECE
        // is gone, so defaultDevice picks WIRED_HEADSET.
        val available = availableAudioDevices
        val added = available - lastAvailable
        val next = when {
            currentAudioDevice == null || currentAudioDevice !in available -> defaultDevice(available)
            AudioDevice.BLUETOOTH in added -> AudioDevice.BLUETOOTH
            AudioDevice.WIRED_HEADSET in added -> AudioDevice.WIRED_HEADSET
            else -> currentAudioDevice
        }
        if (next != currentAudioDevice) route(next)
        report(available)
    }

    /**
     * Video calls skip the earpiece, so with no headset they default to SPEAKERPHONE.
     */
    private fun defaultDevice(available: Set<AudioDevice>): AudioDevice = when {
        AudioDevice.BLUETOOTH in available -> AudioDevice.BLUETOOTH
        AudioDevice.WIRED_HEADSET in available -> AudioDevice.WIRED_HEADSET
        !isVideoCall && AudioDevice.EARPIECE in available -> AudioDevice.EARPIECE
        else -> AudioDevice.SPEAKERPHONE
    }

    @Suppress("DEPRECATION")
    private fun route(audioDevice: AudioDevice?) {
        if (audioDevice == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (currentAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        if (audioDevice != null) audioManager.isSpeakerphoneOn = audioDevice == AudioDevice.SPEAKERPHONE
        currentAudioDevice = audioDevice
    }

    private fun report(available: Set<AudioDevice>) {
        if (currentAudioDevice == lastReported && available == lastAvailable) return
        lastReported = currentAudioDevice
        lastAvailable = available
        Logger.v("[AudioDeviceManager] onAudioDeviceChanged($currentAudioDevice, $available)")
        onChanged(currentAudioDevice, available)
    }
}
