/*
 * Records a call into an MP4 file. initEncoders creates an audio encoder, plus a video encoder for
 * the video recording types, and a MediaMixer that writes to the path from getFilePath, then moves
 * the state to RECORDING. The video sinks and audio callbacks hand frames and samples to those
 * encoders. Audio first passes through AudioSampleQueue, which pairs up packets and, when local
 * audio is wanted, mixes local with remote. stop() releases everything on a background thread and
 * reports the file path through recordingListener.
 */
package com.sendbird.calls.internal.pc

import android.os.Build
import androidx.annotation.RequiresApi
import com.sendbird.calls.RecordingOptions
import com.sendbird.calls.RecordingOptions.RecordingType.LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
import com.sendbird.calls.RecordingOptions.RecordingType.LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO
import com.sendbird.calls.RecordingOptions.RecordingType.LOCAL_REMOTE_AUDIOS
import com.sendbird.calls.RecordingOptions.RecordingType.REMOTE_AUDIO_AND_VIDEO
import com.sendbird.calls.RecordingOptions.RecordingType.REMOTE_AUDIO_ONLY
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.webrtc.EglBase
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class Recorder(val callId: String, val recordingOptions: RecordingOptions) {
    /**
     * Random per instance; stop() passes it to recordingListener so the callback can tell
     * recordings apart.
     */
    val recordingId: String = UUID.randomUUID().toString()

    var state = State.UNINITIALIZED
        private set

    /**
     * Arguments are recordingId, the options, the output file path and an error; the shown stop()
     * always passes null for the error.
     */
    var recordingListener: ((String, RecordingOptions, String?, SendBirdException?) -> Unit)? = null

    private var videoEncoder: MediaEncoder? = null
    private var audioEncoder: MediaEncoder? = null
    private var mediaMixer: MediaMixer? = null

    /**
     * Inner class, so its gating reads this Recorder's isLocalAudioNeeded and isRemoteAudioNeeded.
     */
    private val audioSampleQueue = AudioSampleQueue(recordingOptions.recordingType)

    @Throws(SendBirdException::class)
    internal fun initEncoders(
        sharedContext: EglBase.Context,
        width: Int,
        height: Int
    ) {
        Logger.v("[Recorder] initEncoders() width: $width, height: $height")

        try {
            // The audio-only types get no video encoder, so video frames reaching the sinks are
            // dropped through the null-safe call.
            when (recordingOptions.recordingType) {
                REMOTE_AUDIO_ONLY, LOCAL_REMOTE_AUDIOS -> {
                    audioEncoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
                }
                REMOTE_AUDIO_AND_VIDEO, LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO, LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO -> {
                    audioEncoder = MediaEncoder.createAudioEncoder(MediaEncoder.Type.AUDIO)
                    videoEncoder = MediaEncoder.createVideoEncoder(MediaEncoder.Type.VIDEO, sharedContext, width, height)
                }
                else -> {
                }
            }

            // Only the encoders that exist are passed, audio before video, so the audio-only types
            // hand the mixer a one-element list.
            mediaMixer = MediaMixer(getFilePath(), listOf(audioEncoder, videoEncoder).filterNotNull())
        } catch (e: SendBirdException) {
            // If an encoder or the mixer fails, the encoders already created are released here and
            // the recorder ends as STOPPED rather than UNINITIALIZED, so a later stop() does
            // nothing.
            audioEncoder?.release {}
            videoEncoder?.release {}
            state = State.STOPPED
            throw e
        }

        // Reached only after the encoders and the mixer were all created; stop() acts only in this
        // state.
        state = State.RECORDING
    }

    @Synchronized
    internal fun stop() {
        Logger.v("[Recorder] stop()")
        if (state != State.RECORDING) {
            Logger.v("[Recorder] Recorder($recordingId) is not recording.")
            return
        }
        // Set before the thread starts, so a second stop() returns above.
        state = State.STOPPED

        thread(start = true) {
            // Set to two, one count per encoder. A missing encoder counts down at once, so the
            // await below never waits for it.
            val countDownLatch = CountDownLatch(2)

            audioEncoder?.let {
                it.release { countDownLatch.countDown() }
            } ?: countDownLatch.countDown()

            videoEncoder?.let {
                it.release { countDownLatch.countDown() }
            } ?: countDownLatch.countDown()

            // Blocks this worker thread until both encoder release callbacks have fired, so the
            // mixer is released only after the encoders.
            countDownLatch.await()

            mediaMixer?.release()

            // Runs on the worker thread, not the caller's thread.
            recordingListener?.invoke(recordingId, recordingOptions, mediaMixer?.filePath, null)
        }
    }

    /**
     * Each read builds a new sink. Only LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO accepts local frames,
     * so at most one of the two sinks feeds the encoder.
     */
    val localVideoSink: VideoSink
        get() = VideoSink {
            if (isLocalVideoNeeded()) {
                videoEncoder?.onFrame(it)
            }
        }

    val remoteVideoSink: VideoSink
        get() = VideoSink {
            if (isRemoteVideoNeeded()) {
                videoEncoder?.onFrame(it)
            }
        }

    /**
     * Samples go to the encoder only when the queue has a complete packet to return; otherwise
     * they stay queued.
     */
    val localAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = JavaAudioDeviceModule.SamplesReadyCallback {
            audioSampleQueue.enqueueAudioPacket(true, it)?.let {
                audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
            }
        }

    val remoteAudioSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback
        get() = JavaAudioDeviceModule.SamplesReadyCallback {
            audioSampleQueue.enqueueAudioPacket(false, it)?.let {
                audioEncoder?.onWebRtcAudioRecordSamplesReady(it)
            }
        }

    private fun isLocalAudioNeeded(): Boolean {
        return recordingOptions.recordingType == LOCAL_REMOTE_AUDIOS
            || recordingOptions.recordingType == LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO
            || recordingOptions.recordingType == LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    /**
     * Always true, so every packet waits for remote audio whatever the recording type.
     */
    private fun isRemoteAudioNeeded(): Boolean {
        return true
    }

    private fun isLocalVideoNeeded(): Boolean {
        return recordingOptions.recordingType == LOCAL_AUDIO_AND_VIDEO_REMOTE_AUDIO
    }

    private fun isRemoteVideoNeeded(): Boolean {
        return recordingOptions.recordingType == REMOTE_AUDIO_AND_VIDEO
            || recordingOptions.recordingType == LOCAL_AUDIO_REMOTE_AUDIO_AND_VIDEO
    }

    private fun getFilePath(): String {
        // An empty directory path also gets the slash, becoming "/". For example, "/sdcard/rec"
        // becomes "/sdcard/rec/".
        val directoryPath = if (recordingOptions.directoryPath.isEmpty() || recordingOptions.directoryPath.last() != '/') {
            recordingOptions.directoryPath + "/"
        } else {
            recordingOptions.directoryPath
        }

        Logger.v("[Recorder] getFilePath() directoryPath: $directoryPath")

        // With no file name, the name is the recording type's enum name, the call id and the local
        // time joined by underscores, with ".mp4" appended.
        return if (recordingOptions.fileName.isEmpty()) {
            val dateString = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault()).format(Date())
            return "${directoryPath + recordingOptions.recordingType}_${callId}_${dateString}.mp4"
        } else {
            // Checks for ".mp4" anywhere in the name, not only at the end. For example, "a"
            // becomes "a.mp4", while "clip.mp4" and "x.mp4.bak" are kept as given.
            directoryPath + if (recordingOptions.fileName.contains(".mp4")) {
                recordingOptions.fileName
            } else {
                recordingOptions.fileName + ".mp4"
            }
        }
    }

    enum class State {
        UNINITIALIZED,
        RECORDING,
        STOPPED
    }

    inner class AudioSampleQueue(val type: RecordingOptions.RecordingType) {
        private val localAudioQueue: Queue<JavaAudioDeviceModule.AudioSamples> = ConcurrentLinkedQueue()
        private val remoteAudioQueue: Queue<JavaAudioDeviceModule.AudioSamples> = ConcurrentLinkedQueue()

        /**
         * Synchronized because the local and remote callbacks can arrive on different threads, and
         * the size checks and removals must happen together.
         */
        @Synchronized
        fun enqueueAudioPacket(
            isLocal: Boolean,
            packet: JavaAudioDeviceModule.AudioSamples
        ): JavaAudioDeviceModule.AudioSamples? {
            if (isLocal) {
                localAudioQueue.add(packet)
            } else {
                remoteAudioQueue.add(packet)
            }

            val localNeeded = isLocalAudioNeeded()
            val remoteNeeded = isRemoteAudioNeeded()

            // Needs two packets in each required queue. For example, with local audio wanted, two
            // local and one remote packet return null until a second remote packet arrives.
            if ((localNeeded && localAudioQueue.size < 2)
                || (remoteNeeded && remoteAudioQueue.size < 2)
            ) {
                return null
            }

            // Types without local audio take the remote packets alone and drop the local ones.
            if (!localNeeded) return dequeueAudioSamples(false).also { localAudioQueue.clear() }
            // Four packets are taken out here even when merge returns null, so mismatched packets
            // are discarded.
            return merge(dequeueAudioSamples(true), dequeueAudioSamples(false))
        }

        // Mixes two 16-bit little-endian PCM buffers of identical format into one.
        private fun merge(
            localSample: JavaAudioDeviceModule.AudioSamples?,
            remoteSample: JavaAudioDeviceModule.AudioSamples?
        ): JavaAudioDeviceModule.AudioSamples? {
            localSample ?: return null
            remoteSample ?: return null

            if (localSample.data.size != remoteSample.data.size
                || localSample.sampleRate != remoteSample.sampleRate
                || localSample.audioFormat != remoteSample.audioFormat
                || localSample.channelCount != remoteSample.channelCount
            ) {
                return null
            }

            // Two bytes per sample; a trailing odd byte is ignored.
            val localPcm = ShortArray(localSample.data.size / 2)
            val remotePcm = ShortArray(remoteSample.data.size / 2)

            ByteBuffer.wrap(localSample.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(localPcm)
            ByteBuffer.wrap(remoteSample.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(remotePcm)

            val mergedData = ByteBuffer.allocate(localSample.data.size).order(ByteOrder.LITTLE_ENDIAN)

            val averageScale = 0.7f

            for (i in 0 until localPcm.size) {
                // Both samples are normalized to about −1..1, summed and scaled by 0.7. For
                // example, 16384 and 16384 give (0.5+0.5)·0.7 = 0.7, which becomes 0.7·32767 =
                // 22936 after truncation.
                var sample = ((localPcm[i] / 32768.0f) + (remotePcm[i] / 32768.0f)) * averageScale

                // Clamping stops loud pairs from wrapping around. For example, 32767 and 32767 sum
                // to about 1.4 and are clamped to 1.0, giving 32767.
                sample = when {
                    sample > 1.0f -> 1.0f
                    sample < -1.0f -> -1.0f
                    else -> sample
                }

                mergedData.putShort((sample * Short.MAX_VALUE.toFloat()).toInt().toShort())
            }

            // The result keeps the local packet's format, which the check above has shown matches
            // the remote one.
            return JavaAudioDeviceModule.AudioSamples(
                localSample.audioFormat,
                localSample.channelCount,
                localSample.sampleRate,
                mergedData.array()
            )
        }

        // Joins the two oldest queued packets into a single one.
        private fun dequeueAudioSamples(isLocal: Boolean): JavaAudioDeviceModule.AudioSamples? {
            val queue = if (isLocal) localAudioQueue else remoteAudioQueue

            // With fewer than two packets, nothing is removed and the caller gets null.
            if (queue.isEmpty() || queue.size == 1) {
                return null
            }

            val samples1 = queue.remove()
            val samples2 = queue.remove()

            // The format fields come from the first packet, so the output is twice as long as one
            // packet. For example, two 960-byte packets give 1920 bytes.
            return JavaAudioDeviceModule.AudioSamples(
                samples1.audioFormat,
                samples1.channelCount,
                samples1.sampleRate,
                samples1.data + samples2.data
            )
        }
    }
}
