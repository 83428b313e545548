/*
 * Plays call sounds, one per SoundType, using resource ids from
 * SendBirdCall.Options.soundResIdMap. RECONNECTING and RECONNECTED use one MediaPlayer each, and
 * every other type uses a shared SoundPool that loads samples in the background. A play request
 * for a sample that is still loading waits in playQueue, and the load-complete listener plays it
 * later. init and release are reference-counted, so they must be called in matching pairs: the
 * pool is built by the first init and freed by the last release. playSound does nothing for a type
 * until init has loaded it.
 */
package com.sendbird.calls.internal

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdCall.SoundType
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

internal class SoundManager(private val context: Context) {
    /**
     * Holds the number of init calls minus the number of release calls; only the step from 0 to 1
     * and the step from 1 to 0 do real work.
     */
    private val refCount = AtomicInteger(0)
    /**
     * Holds one entry per loaded type; a reload replaces the entry, and the final release clears
     * the map.
     */
    private val soundTypeAndMetaDataMap = ConcurrentHashMap<SoundType, SoundMetaData>()
    /**
     * Holds SoundPool types whose play was requested before their sample finished loading.
     */
    private val playQueue = ConcurrentLinkedQueue<SoundType>()

    init {
        Logger.v("[SoundManager] SoundManager()")
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var soundPool: SoundPool? = null

    internal fun init() {
        // getAndIncrement returns the old count, so only the first caller builds the pool; every
        // caller still reaches loadDefaultSounds below.
        if (refCount.getAndIncrement() == 0) {
            if (soundPool == null) {
                Logger.v("[SoundManager] init()")
                // At most two SoundPool streams can sound at the same time.
                val maxStreams = 2
                soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder()
                        .setMaxStreams(maxStreams)
                        .build()
                } else {
                    @Suppress("DEPRECATION")
                    SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0)
                }
                // Load results arrive asynchronously by sample id. The listener marks the matching
                // entry as playable, then plays only the first queued type that uses that sample.
                soundPool?.setOnLoadCompleteListener { _, sampleId, status ->
                    Logger.v("[SoundManager] setOnLoadCompleteListener() => sampleId: $sampleId, status: $status")
                    for (soundMetaData in soundTypeAndMetaDataMap.values) {
                        if (soundMetaData.soundId == sampleId) {
                            soundMetaData.isLoadedInSoundPool = true
                            break
                        }
                    }
                    // Play the first queued sound that was waiting for this sample
                    playQueue.forEach {
                        if (soundTypeAndMetaDataMap[it]?.soundId == sampleId) {
                            playQueue.remove(it)
                            playSound(it)
                            return@setOnLoadCompleteListener
                        }
                    }
                }
            }
        } else {
            Logger.v("[SoundManager] init() => mRefCount: $refCount")
        }

        // This runs on every init, so a resource id changed in the options since the last init is
        // applied here.
        loadDefaultSounds()
    }

    private fun loadDefaultSounds() {
        if (soundPool != null) {
            Logger.v("[SoundManager] loadDefaultSounds()")
            // A type with a configured id is loaded or kept; a type without one has any earlier
            // sound unloaded.
            SoundType.values().forEach {
                val resId = SendBirdCall.Options.soundResIdMap[it]
                if (resId != null) {
                    loadSound(it, resId)
                } else {
                    unloadSound(it)
                }
            }
        }
    }

    private fun loadSound(soundType: SoundType, resId: Int) {
        // The same resource already loaded returns at once; a different resource first frees the
        // old sample or player, e.g. RINGING switched from resource A to B unloads A before
        // loading B.
        soundTypeAndMetaDataMap[soundType]?.let {
            if (it.isLoaded(resId)) {
                return
            }
            if (it.isLoaded()) {
                unloadSound(soundType)
            }
        }
        // MediaPlayer.create prepares the player synchronously, so these two types can play at
        // once and never use the queue.
        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            try {
                val mediaPlayer: MediaPlayer? = MediaPlayer.create(context, resId)
                mediaPlayer?.let {
                    it.isLooping = false
                    Logger.v("[SoundManager] loadSound(soundType: $soundType, resId: $resId)")
                    soundTypeAndMetaDataMap[soundType] =
                        SoundMetaData(resId, null, null, mediaPlayer)
                }
            } catch (e: Exception) {
                Logger.w("[SoundManager] loadSound(soundType: $soundType, resId: $resId) => e: ${e.message}")
            }
        } else {
            try {
                // SoundPool.load returns an id immediately, but isLoadedInSoundPool stays false
                // until the listener reports the load done.
                val soundId = soundPool?.load(context, resId, 1)
                Logger.v("[SoundManager] loadSound(soundType: $soundType, soundId: $soundId, resId: $resId)")
                soundTypeAndMetaDataMap[soundType] = SoundMetaData(resId, soundId, null, null)
            } catch (e: Exception) {
                Logger.w("[SoundManager] loadSound(soundType: $soundType, resId: $resId) => e: ${e.message}")
            }
        }
    }

    internal fun playSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return

        // Dialing and ringing exclude each other; starting either stops both, so replaying one
        // loop does not stack a second stream.
        if (soundType == SoundType.DIALING || soundType == SoundType.RINGING) {
            stopSound(SoundType.DIALING)
            stopSound(SoundType.RINGING)
        }
        // The flag is set before any check, so it reads true even when the sound is only queued or
        // is muted by the ringer mode.
        soundTypeAndIsPlayingMap[soundType] = true

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let {
                Logger.v("[SoundManager] playSound(soundType: $soundType)")
                it.start()
            }
        } else {
            soundMetaData.soundId?.let {
                if (soundMetaData.isLoadedInSoundPool) {
                    // Volume is the music stream's current level over its maximum; for example 5
                    // of 15 gives about 0.33 on both channels.
                    val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                    val streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
                    val volume = streamVolume / streamMaxVolume
                    // A loop value of -1 repeats until the sound is stopped; 0 plays the sound
                    // once.
                    val loop = if (soundType == SoundType.DIALING || soundType == SoundType.RINGING) -1 else 0
                    // Sounds play only in normal ringer mode. The one exception is dialing, which
                    // also plays in silent or vibrate mode when the option allows it.
                    if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL ||
                        (soundType == SoundType.DIALING && SendBirdCall.Options.dialingSoundOnWhenSilentOrVibrateMode)
                    ) {
                        val streamId = soundPool?.play(it, volume, volume, 1, loop, 1f)
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => soundId: $it, volume: $volume, streamVolume: $streamVolume, streamMaxVolume: $streamMaxVolume")
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => streamId: $streamId")
                        // The stream id is kept so that stopSound can stop this playback later.
                        soundMetaData.streamId = streamId
                    } else {
                        Logger.v("[SoundManager] playSound(soundType: $soundType) => mAudioManager.getRingerMode(): ${audioManager.ringerMode}")
                    }
                } else {
                    Logger.v("[SoundManager] mPlayQueue.add(soundType: $soundType, soundId: $it)")
                    // The load-complete listener plays this type once its sample id is reported.
                    playQueue.add(soundType)
                }
            }
        }
    }

    internal fun stopSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType]
        if (soundMetaData == null) {
            Logger.v("[SoundManager] soundMetaData is null")
            return
        }

        // The flag is cleared even when nothing was actually sounding.
        soundTypeAndIsPlayingMap[soundType] = false

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let {
                if (it.isPlaying) {
                    Logger.v("[SoundManager] stopSound(soundType: $soundType)")
                    // Pausing and seeking to 0 keeps the player prepared; after stop(), the player
                    // would need to be prepared again before start() could replay it.
                    it.pause()
                    it.seekTo(0)
                }
            }
        } else {
            soundMetaData.streamId?.let {
                Logger.v("[SoundManager] stopSound(soundType: $soundType, streamId: $it)")
                soundPool?.stop(it)
                soundMetaData.streamId = null
            }
            // Dropping a pending request stops a late-finishing load from starting a sound that
            // was already stopped.
            playQueue.remove(soundType)
        }
    }

    private fun unloadSound(soundType: SoundType) {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return
        // Playback is stopped before the sample or player is freed.
        stopSound(soundType)

        if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.let {
                Logger.v("[SoundManager] unloadSound(soundType: $soundType)")
                it.release()
                soundMetaData.mediaPlayer = null
            }
        } else {
            soundMetaData.soundId?.let {
                Logger.v("[SoundManager] unloadSound(soundType: $soundType, soundId: $it)")
                soundPool?.unload(it)
                soundMetaData.soundId = null
                soundMetaData.isLoadedInSoundPool = false
            }
        }
    }

    internal fun release() {
        // Only the release that matches the first init sees an old value of 1 and tears everything
        // down.
        if (refCount.getAndDecrement() == 1) {
            if (soundPool != null) {
                SoundType.values().forEach {
                    unloadSound(it)
                }

                Logger.v("[SoundManager] release()")
                // The map is cleared only after each type is unloaded, because unloadSound looks
                // up entries in this map.
                soundTypeAndMetaDataMap.clear()
                playQueue.clear()

                soundPool?.release()
                soundPool = null
            }
        } else {
            Logger.v("[SoundManager] release() => mRefCount: $refCount")
        }
    }

    /**
     * Reads real playback state: the MediaPlayer state for the reconnect types, and a held stream
     * id for the rest.
     */
    private fun isPlaying(soundType: SoundType): Boolean {
        val soundMetaData = soundTypeAndMetaDataMap[soundType] ?: return false

        return if (soundType == SoundType.RECONNECTING || soundType == SoundType.RECONNECTED) {
            soundMetaData.mediaPlayer?.isPlaying == true
        } else {
            soundMetaData.streamId != null
        }
    }

    /**
     * Holds per-type flags written by playSound and stopSound; a type with no entry counts as not
     * playing.
     */
    private val soundTypeAndIsPlayingMap = ConcurrentHashMap<SoundType, Boolean>()
    private fun isPlayingForTest(soundType: SoundType): Boolean {
        return true == soundTypeAndIsPlayingMap[soundType]
    }

    /**
     * Returns true only when the given type is flagged and no other type is; for example RINGING
     * alone gives true, and RINGING with DIALING gives false.
     */
    internal fun isOnlySoundTypePlaying(soundType: SoundType): Boolean {
        return !SoundType.values().any {
            if (it == soundType) {
                !isPlayingForTest(it)
            } else {
                isPlayingForTest(it)
            }
        }
    }

    internal fun isNotPlayingAnySoundType(): Boolean {
        return !SoundType.values().any { isPlayingForTest(it) }
    }

    /**
     * Records the resource for one type: soundId for pool types, mediaPlayer for the reconnect
     * types, and streamId for the current pool playback.
     */
    private class SoundMetaData(
        var resId: Int,
        var soundId: Int?,
        var streamId: Int?,
        var mediaPlayer: MediaPlayer?
    ) {
        var isLoadedInSoundPool = false

        fun isLoaded(): Boolean = (soundId != null) || (mediaPlayer != null)

        /**
         * Returns true only when something is loaded and it came from the given resource.
         */
        fun isLoaded(resId: Int): Boolean = isLoaded() && this.resId == resId
    }
}
