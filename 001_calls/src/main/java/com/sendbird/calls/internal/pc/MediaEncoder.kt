/*
 * Encodes WebRTC media through Android MediaCodec: recorded PCM samples become AAC, and video
 * frames are drawn through EGL into a codec input surface to become H.264. Every codec step runs
 * on a private HandlerThread. onFrame and onWebRtcAudioRecordSamplesReady post work to it, and
 * each batch of work drains the codec. Drained output reaches the listener under listenerLock,
 * through onFormatChanged and then onEncoded. release clears isRunning and posts teardown to the
 * same looper, so teardown runs after work already queued, then quits the thread and calls the
 * completion handler.
 */
package com.sendbird.calls.internal.pc

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.annotation.RequiresApi
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.util.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The primary constructor only starts the worker thread. The video codec is built by the secondary
 * constructor, and the audio codec is built lazily when the first samples arrive.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class MediaEncoder private constructor(internal val type: Type) :
    JavaAudioDeviceModule.SamplesReadyCallback, VideoSink {

    companion object {
        private val TAG = MediaEncoder::class.java.simpleName
        private const val VIDEO_MIME_TYPE = "video/avc"
        private const val FRAME_RATE = 24
        /**
         * MediaFormat reads the I-frame interval in seconds, so a key frame is requested every 5
         * seconds at 24 frames per second.
         */
        private const val IFRAME_INTERVAL = 5
        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

        /**
         * No codec exists yet; it is created from the channel count and sample rate of the first
         * samples.
         */
        internal fun createAudioEncoder(type: Type): MediaEncoder {
            return MediaEncoder(type)
        }

        /**
         * Configures the codec synchronously and may throw SendBirdException; the GL setup
         * finishes later on the worker thread.
         */
        internal fun createVideoEncoder(type: Type, sharedContext: EglBase.Context, width: Int, height: Int): MediaEncoder {
            return MediaEncoder(type, sharedContext, width, height)
        }
    }

    enum class Type {
        AUDIO, VIDEO
    }

    interface MediaEncoderListener {
        fun onFormatChanged(type: Type, mediaFormat: MediaFormat)
        fun onEncoded(type: Type, encodedBuffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo)
    }

    // MediaCodec
    private var encoder: MediaCodec? = null
    /**
     * Starts true. It is cleared by release or by an end-of-stream flag. The audio callback stops
     * queuing once it is false, and drainVideo stops looping.
     */
    private val isRunning = AtomicBoolean(true)
    private var width = 0
    private var height = 0
    /**
     * The random UUID gives each encoder's thread a distinct name.
     */
    private val handlerThread = HandlerThread("$TAG ${UUID.randomUUID()}")
    private val handler: Handler
    /**
     * One instance is reused for every dequeue, so the listener sees values that the next
     * dequeueOutputBuffer overwrites.
     */
    private val bufferInfo = MediaCodec.BufferInfo()

    // EGL
    private var eglBase: EglBase? = null
    private var sharedContext: EglBase.Context? = null
    private var surface: Surface? = null
    private var drawer: GlRectDrawer? = null
    private var frameDrawer: VideoFrameDrawer? = null

    // Codec buffers
    private var inputBuffers: Array<ByteBuffer>? = null
    /**
     * The legacy buffer array is indexed by dequeue status and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private var outputBuffers: Array<ByteBuffer>? = null

    // MediaEncoderListener
    private var listener: MediaEncoderListener? = null
    private val listenerLock = Object()

    /**
     * Audio presentation time in microseconds, advanced after each queued input buffer.
     */
    private var presTime = 0L

    /**
     * The init block runs before the secondary constructor body, so handler exists when
     * initVideoEncoder posts to it.
     */
    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    private constructor(type: Type, sharedContext: EglBase.Context, width: Int, height: Int) : this(type) {
        this.sharedContext = sharedContext
        this.width = width
        this.height = height
        frameDrawer = VideoFrameDrawer()
        initVideoEncoder()
    }

    internal fun setListener(listener: MediaEncoderListener) {
        synchronized(listenerLock) {
            this.listener = listener
        }
    }

    private fun initVideoEncoder() {
        // COLOR_FormatSurface makes the codec take input from a Surface instead of byte buffers,
        // so video never uses inputBuffers. The bitrate is 3,000,000 bits per second.
        val givenColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        val givenBitrate = 3000000
        val encoderParams = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height)
        encoderParams.setInteger(MediaFormat.KEY_COLOR_FORMAT, givenColorFormat)
        encoderParams.setInteger(MediaFormat.KEY_BIT_RATE, givenBitrate)
        encoderParams.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        encoderParams.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL)
        try {
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE)
            encoder?.configure(encoderParams, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The EGL context is created and made current on the worker thread because
            // renderFrameOnRenderThread draws on that same thread. The input surface is created
            // after configure and before start, as MediaCodec requires.
            handler.post(Runnable {
                eglBase = EglBase.create(sharedContext, EglBase.CONFIG_RECORDABLE)
                surface = encoder?.createInputSurface()
                eglBase?.createSurface(surface)
                eglBase?.makeCurrent()
                drawer = GlRectDrawer()
                encoder?.start()
                outputBuffers = encoder?.outputBuffers
            })
        } catch (e: Exception) {
            e.printStackTrace()
            // Recording does not start without its video codec.
            handlerThread.quit()
            throw SendBirdException(e.message, SendBirdError.ERR_FAILED_TO_START_RECORDING)
        }
    }

    /**
     * Runs on the caller's audio thread and configures AAC-LC at 64 * 1024 = 65536 bits per
     * second. If createEncoderByType throws, encoder stays null and the callback returns early.
     */
    private fun initAudioEncoder(channelCount: Int, sampleRate: Int) {
        Logger.v("[$TAG] initAudioEncoder(channelCount: $channelCount, sampleRate: $sampleRate)")
        try {
            encoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            val format = MediaFormat()
            format.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1024)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            encoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder?.start()
            inputBuffers = encoder?.inputBuffers
            outputBuffers = encoder?.outputBuffers
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns at once. The completion handler runs on the worker thread after the codec and GL
     * objects are released.
     */
    internal fun release(completionHandler: () -> Unit) {
        Logger.v("[$TAG] type: $type, release()")
        isRunning.set(false)
        // Posting keeps teardown behind frames and samples already queued on the looper.
        handler.post(Runnable {
            encoder?.stop()
            encoder?.release()
            drawer?.release()
            frameDrawer?.release()
            eglBase?.release()
            surface?.release()
            handlerThread.quit()
            Logger.v("[$TAG] type: $type, release() finished.")
            completionHandler()
        })
    }

    /**
     * Draws the frame at the encoder's size into the current EGL surface, then drops the reference
     * taken in onFrame. Draining happens before swapBuffers submits this frame, so it collects
     * output from earlier frames.
     */
    private fun renderFrameOnRenderThread(frame: VideoFrame) {
        frameDrawer?.drawFrame(frame, drawer, null, 0, 0, width, height)
        frame.release()
        drainVideo()
        eglBase?.swapBuffers()
    }

    /**
     * Each dequeue waits up to 10000 µs. The loop ends on INFO_TRY_AGAIN_LATER, end of stream, a
     * null buffer, an exception, or isRunning turning false.
     */
    private fun drainVideo() {
        encoder ?: return
        loop@ while (isRunning.get()) {
            val encoderStatus: Int = encoder!!.dequeueOutputBuffer(bufferInfo, 10000L)
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break@loop
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder!!.outputBuffers
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat: MediaFormat = encoder!!.outputFormat
                Logger.v(String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (encoderStatus < 0) {
                Logger.v(String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, encoderStatus))
            } else {
                try {
                    val encodedBuffer: ByteBuffer? = outputBuffers?.get(encoderStatus)
                    if (encodedBuffer == null) {
                        Logger.v(String.format("[%s] encoderOutputBuffer %s was null", TAG, encoderStatus))
                        break@loop
                    }
                    // Limits the buffer to its valid bytes: offset 0 and size 1500 give position 0
                    // and limit 1500.
                    encodedBuffer.position(bufferInfo.offset)
                    encodedBuffer.limit(bufferInfo.offset + bufferInfo.size)

                    synchronized(listenerLock) {
                        listener?.onEncoded(type, encodedBuffer, bufferInfo)
                    }

                    // Stays false once false, and turns false when this buffer carries the
                    // end-of-stream flag.
                    isRunning.set(isRunning.get() && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0))
                    // The buffer goes back to the codec after onEncoded returns, so the listener
                    // has to consume its bytes during the call.
                    encoder!!.releaseOutputBuffer(encoderStatus, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break@loop
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    break@loop
                }
            }
        }
    }

    /**
     * Same as drainVideo, except the loop does not check isRunning; it ends only on try-again, end
     * of stream, a null buffer or an exception.
     */
    private fun drainAudio() {
        val encoder = encoder ?: return
        loop@ while (true) {
            val encoderStatus: Int = encoder.dequeueOutputBuffer(bufferInfo, 10000L)
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break@loop
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.outputBuffers
                Logger.v(String.format("[%s] encoder output buffers changed", TAG))
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat: MediaFormat = encoder.outputFormat
                Logger.v(String.format("[%s] encoder output format changed: %s", TAG, newFormat))
                synchronized(listenerLock) {
                    listener?.onFormatChanged(type, newFormat)
                }
            } else if (encoderStatus < 0) {
                Logger.v(String.format("[%s] unexpected result from encoder.dequeueOutputBuffer: %s", TAG, encoderStatus))
            } else {
                try {
                    val encodedData = outputBuffers?.get(encoderStatus)
                    if (encodedData == null) {
                        Logger.v(String.format("[%s] encoderOutputBuffer %s was null", TAG, encoderStatus))
                        break@loop
                    }
                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)

                    synchronized(listenerLock) {
                        listener?.onEncoded(type, encodedData, bufferInfo)
                    }

                    isRunning.set(isRunning.get() && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0))
                    encoder.releaseOutputBuffer(encoderStatus, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break@loop
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    break@loop
                }
            }
        }
    }

    /**
     * Called by the audio device module with each recorded chunk; null chunks, and any chunk after
     * running stops, are ignored.
     */
    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples?) {
        samples ?: return
        if (isRunning.get() == false) {
            return
        }
        if (encoder == null) {
            initAudioEncoder(samples.channelCount, samples.sampleRate)
        }
        encoder ?: return
        // Codec input and draining move to the worker thread; samples is captured and read there.
        handler.post {
            try {
                // A timeout of 0 means that if no input buffer is free, this chunk is dropped, but
                // draining still runs.
                val inputBufferIndex: Int = encoder!!.dequeueInputBuffer(0)
                if (inputBufferIndex >= 0) {
                    val inputBuffer: ByteBuffer? = inputBuffers?.get(inputBufferIndex)
                    inputBuffer?.clear()
                    val data: ByteArray = samples.data
                    inputBuffer?.put(data)
                    encoder!!.queueInputBuffer(inputBufferIndex, 0, data.size, presTime, 0)
                    // Advances the timestamp in microseconds, counting two bytes per sample on
                    // each channel: 960 mono bytes at 48000 Hz give 960 * 1000000 / 2 / 1 / 48000
                    // = 10000 µs, and so do 1920 stereo bytes.
                    presTime += (data.size * 1000L * 1000 / 2 / samples.channelCount / samples.sampleRate)
                }
                drainAudio()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * retain keeps the frame valid until renderFrameOnRenderThread releases it on the worker
     * thread.
     */
    override fun onFrame(frame: VideoFrame?) {
        frame?.let {
            it.retain()
            handler.post {
                renderFrameOnRenderThread(it)
            }
        }
    }
}
