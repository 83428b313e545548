/*
 * Collects encoded output from several MediaEncoder instances and writes it into one MPEG-4 file
 * through MediaMuxer. The constructor opens the muxer and registers itself as listener on every
 * encoder. Each encoder's format report adds a muxer track keyed by its type, and the muxer starts
 * only when the number of tracks equals the number of encoders. Samples that arrive before the
 * start are dropped, and later samples are rebased so each track begins near time zero. release()
 * stops the muxer if it has started and always releases it.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.annotation.RequiresApi
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@RequiresApi(18)
class MediaMixer(val filePath: String, mediaEncoders: List<MediaEncoder>) : MediaEncoder.MediaEncoderListener {
    private var numberOfEncoders: Int
    private var mediaMuxer: MediaMuxer? = null
    private val isMuxerStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Concurrent map keyed by encoder type; its size is compared with numberOfEncoders to decide
     * when the muxer may start.
     */
    private val trackInfos: MutableMap<MediaEncoder.Type, TrackInfo> = ConcurrentHashMap<MediaEncoder.Type, TrackInfo>()

    init {
        try {
            this.mediaMuxer = MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (exc: IOException) {
            exc.printStackTrace()
            // Turning the IOException into a SendBirdException makes construction fail outright,
            // so an instance never exists with a null muxer from a failed open.
            throw SendBirdException(exc.message, SendBirdError.ERR_FAILED_TO_OPEN_FILE)
        }

        mediaEncoders.forEach { mediaEncoder -> mediaEncoder.setListener(this) }
        this.numberOfEncoders = mediaEncoders.size

        Logger.v("[$TAG] ${mediaEncoders.map { it.type }.toList()} filePath: $filePath")
    }

    internal fun release() {
        Logger.v("[$TAG] release()")
        // MediaMuxer.stop() throws if start() never ran, so stop happens only after the muxer has
        // started. Release always happens, so the output file is closed either way.
        if (this.isMuxerStarted.get()) {
            try {
                mediaMuxer?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        mediaMuxer?.release()
    }

    @Synchronized
    override fun onFormatChanged(type: MediaEncoder.Type, mediaFormat: MediaFormat) {
        Logger.v("$TAG onFormatChanged(type: $type, mediaFormat: $mediaFormat)")
        val mediaMuxer = this.mediaMuxer ?: return
        // A type that already has a track is not added again, since MediaMuxer rejects addTrack
        // after start(); if addTrack throws, the type stays absent and the muxer cannot start.
        if (!this.trackInfos.containsKey(type)) {
            try {
                val trackId = mediaMuxer.addTrack(mediaFormat)
                this.trackInfos[type] = TrackInfo(trackId)
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
            Logger.v("$TAG new track has been created. $type : ${this.trackInfos[type]}")
        }

        // Example with an audio and a video encoder: the first format report adds one track (1 of
        // 2, no start); the second adds the other (2 of 2) and the muxer starts once, guarded by
        // isMuxerStarted.
        if (this.numberOfEncoders == this.trackInfos.size && !this.isMuxerStarted.get()) {
            Logger.v("$TAG mediaMuxer started")
            mediaMuxer.start()
            this.isMuxerStarted.set(true)
        }
    }

    override fun onEncoded(type: MediaEncoder.Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (!this.isMuxerStarted.get())
            return
        val mediaMuxer = this.mediaMuxer ?: return
        val trackInfo = this.trackInfos[type] ?: return
        // startedAt of 0 means unset, so the first nonzero timestamp becomes the track origin: a
        // first sample at 5000000 us is written at 0 and one at 5033000 us at 33000. The caller's
        // BufferInfo is changed in place.
        if (trackInfo.startedAt == 0L && bufferInfo.presentationTimeUs != 0L)
            trackInfo.startedAt = bufferInfo.presentationTimeUs
        bufferInfo.presentationTimeUs -= trackInfo.startedAt
        try {
            mediaMuxer.writeSampleData(trackInfo.trackId, encodedBuffer, bufferInfo)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Muxer track index plus the per-track timestamp origin used by onEncoded.
     */
    data class TrackInfo(var trackId: Int) {
        var startedAt: Long = 0
    }

    companion object {
        private val TAG: String = MediaMixer::class.java.simpleName
    }
}
