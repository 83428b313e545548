/*
 * Drives one WebRTC call leg: the constructor initializes the global PeerConnectionFactory with
 * field trials, builds the audio device module and codec factories, creates the native peer
 * connection with a Unified Plan configuration, and builds the local audio track and, for video
 * calls, the local video track. The initiator adds transceivers up front; the other side picks
 * them up in setRemoteDescription. Most public operations are posted to one single-thread executor
 * and re-check closed and error state there, so they run in submission order; PCObserver and
 * SDPObserver turn native callbacks into tasks on the same executor. Offers, answers and remote
 * descriptions are rewritten to list the preferred codecs first, remote ICE candidates are held in
 * a queue until drainCandidates runs, and close() tears everything down as the last queued task.
 */
package com.sendbird.calls.internal.pc

import android.content.Context
import com.getkeepsafe.relinker.ReLinker
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.Constants
import com.sendbird.calls.internal.model.TransportPolicy
import com.sendbird.calls.internal.util.Logger
import java.util.UUID
import java.util.concurrent.Executors
import java.util.regex.Pattern
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.NativeLibraryLoader
import org.webrtc.PeerConnection.BundlePolicy
import org.webrtc.PeerConnection.ContinualGatheringPolicy
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.IceServer
import org.webrtc.PeerConnection.IceTransportsType
import org.webrtc.PeerConnection.KeyType
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnection.RTCConfiguration
import org.webrtc.PeerConnection.RtcpMuxPolicy
import org.webrtc.PeerConnection.SdpSemantics
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.PeerConnection.TcpCandidatePolicy
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

private const val VIDEO_CODEC_VP8 = "VP8"

private const val VIDEO_CODEC_VP9 = "VP9"

private const val VIDEO_CODEC_H264 = "H264"

private const val VIDEO_CODEC_H264_BASELINE = "H264 Baseline"

private const val VIDEO_CODEC_H264_HIGH = "H264 High"

private const val AUDIO_CODEC_OPUS = "opus"

private const val AUDIO_CODEC_ISAC = "ISAC"

private const val VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate"

private const val VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/"

private const val VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/"

private const val DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/"

private const val AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate"

private const val AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation"

private const val AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl"

private const val AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter"

private const val AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression"

private const val DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement"

/**
 * Frame rate for every startCapture call and the fallback in adaptVideoOutput.
 */
private const val DEFAULT_FPS = 24

/**
 * Initial capture resolution and the fallback size in adaptVideoOutput.
 */
val DEFAULT_RESOLUTION = Resolution.RESOLUTION_720P

private const val BPS_IN_KBPS = 1000

private const val RTCEVENTLOG_OUTPUT_DIR_NAME = "rtc_event_log"

/**
 * Maps the configured codec to the name used in rtpmap lines: both H264 profiles become "H264",
 * and an unknown or null value falls back to VP8.
 */
internal fun getSdpVideoCodecName(parameters: PeerConnectionParameters): String {
    return when (parameters.videoCodec) {
        VIDEO_CODEC_VP8 -> VIDEO_CODEC_VP8
        VIDEO_CODEC_VP9 -> VIDEO_CODEC_VP9
        VIDEO_CODEC_H264_HIGH, VIDEO_CODEC_H264_BASELINE -> VIDEO_CODEC_H264
        else -> VIDEO_CODEC_VP8
    }
}

/**
 * Every trial string ends with "/", so plain concatenation forms a valid trial list; the Intel VP8
 * trial is always added, the FlexFEC one only when enabled, and the resampling one only when
 * disableWebRtcAGCAndHPF is set.
 */
internal fun getFieldTrials(peerConnectionParameters: PeerConnectionParameters): String {
    var fieldTrials = ""
    if (peerConnectionParameters.videoFlexfecEnabled) {
        fieldTrials += VIDEO_FLEXFEC_FIELDTRIAL
    }
    fieldTrials += VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL
    if (peerConnectionParameters.disableWebRtcAGCAndHPF) {
        fieldTrials += DISABLE_WEBRTC_AGC_FIELDTRIAL
    }
    return fieldTrials
}

/**
 * Returns the line number containing "m=audio|video", or -1 if no such line exists.
 */
private fun findMediaDescriptionLine(isAudio: Boolean, sdpLines: Array<String>): Int {
    // The trailing space keeps the match to an exact media type token.
    val mediaDescription = if (isAudio) "m=audio " else "m=video "
    for (i in sdpLines.indices) {
        if (sdpLines[i].startsWith(mediaDescription))
            return i
    }
    return -1
}

/**
 * An empty iterable yields an empty string even when delimiterAtEnd is true; otherwise the items
 * are joined and one extra delimiter is optionally appended.
 */
private fun joinString(s: Iterable<CharSequence>, delimiter: String?, delimiterAtEnd: Boolean): String {
    val iter = s.iterator()
    if (!iter.hasNext())
        return ""
    val buffer = StringBuilder(iter.next())
    while (iter.hasNext())
        buffer.append(delimiter).append(iter.next())
    if (delimiterAtEnd)
        buffer.append(delimiter)
    return buffer.toString()
}

/**
 * Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with preferred [98] gives "m=video 9
 * UDP/TLS/RTP/SAVPF 98 96 97"; null means the line has no payload types and the caller keeps the
 * original SDP.
 */
private fun movePayloadTypesToFront(preferredPayloadTypes: List<String>, mLine: String): String? {
    // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
    val origLineParts = mLine.split(" ")
    if (origLineParts.size <= 3) {
        return null
    }
    val header = origLineParts.subList(0, 3)
    val unpreferredPayloadTypes = origLineParts.subList(3, origLineParts.size).toMutableList()
    // Removing the preferred entries from the remainder keeps each payload type listed once.
    unpreferredPayloadTypes.removeAll(preferredPayloadTypes)
    // Reconstruct the line with `preferredPayloadTypes` moved to the beginning of the payload types.
    val newLineParts: MutableList<String> = mutableListOf<String>()
    newLineParts.addAll(header)
    newLineParts.addAll(preferredPayloadTypes)
    newLineParts.addAll(unpreferredPayloadTypes)
    return joinString(newLineParts, " ", false)
}

// Change the preferred audio or video codec to the supplied codec.
internal fun preferCodec(sdpDescription: String, codec: String?, isAudio: Boolean): String {
    // Kotlin split keeps the trailing empty element after the final CRLF, so the rebuilt text ends
    // in an extra CRLF that createSessionDescription later trims.
    val lines = sdpDescription.split("\r\n").toTypedArray()
    val mLineIndex = findMediaDescriptionLine(isAudio, lines)
    if (mLineIndex == -1) {
        return sdpDescription
    }

    // A list with all available codecs of the specified type.
    val codecPayloadTypes = ArrayList<String>()
    // Search for codec payloadType. For example: a=rtpmap:109 H264/90000
    val codecPattern = Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?$")
    for (line in lines) {
        val codecMatcher = codecPattern.matcher(line)
        if (codecMatcher.matches()) {
            codecPayloadTypes.add(codecMatcher.group(1))
        }
    }
    // No rtpmap entry for the codec, or no matching m-line, leaves the SDP untouched.
    if (codecPayloadTypes.isEmpty()) {
        return sdpDescription
    }
    val newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex])
    if (newMLine == null)
        return sdpDescription
    lines[mLineIndex] = newMLine
    return joinString(lines.toList(), "\r\n", true)
}

/**
 * Only an ICE restart adds a mandatory constraint; ordinary offers and answers get empty
 * constraints.
 */
internal fun getMediaConstraints(isIceRestart: Boolean): MediaConstraints {
    val sdpMediaConstraints = MediaConstraints()
    if (isIceRestart)
        sdpMediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
    return sdpMediaConstraints
}

/**
 * Trimming and appending one CRLF normalizes the ending, whatever trailing whitespace the
 * rewriting left.
 */
internal fun createSessionDescription(type: SessionDescription.Type, description: String): SessionDescription {
    return SessionDescription(type, description.trim() + "\r\n")
}

internal class PeerConnection(
    internal val isInitiator: Boolean,
    private val appContext: Context,
    private val eglBase: EglBase,
    private val peerConnectionParameters: PeerConnectionParameters,
    private val localVideoSinks: List<VideoSink>,
    private val remoteVideoSinks: List<VideoSink>,
    private val localSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback,
    private val remoteSamplesReadyCallback: JavaAudioDeviceModule.SamplesReadyCallback,
    videoCapturer: VideoCapturer?,
    internal val events: PeerConnectionEvents
) {
    /**
     * Set to null by closeInternal; isClosed() treats null as closed, which stops queued tasks
     * from touching a disposed connection.
     */
    internal var peerConnection: org.webrtc.PeerConnection? = null
    private val factory: PeerConnectionFactory
    /**
     * One worker thread runs queued tasks strictly in submission order, so SDP, candidate, track
     * and teardown steps never interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val pcObserver = PCObserver()
    internal val sdpObserver = SDPObserver()
    /**
     * Set by createOffer right before the offer is requested.
     */
    internal var isIceRestarting = false

    private var audioSource: AudioSource? = null
    private var isPreferIsac = false
    /**
     * While non-null, remote candidates are stored here instead of being applied; drainCandidates
     * applies them and sets it to null, after which candidates go straight to the native
     * connection.
     */
    private var queuedRemoteCandidates: MutableList<IceCandidate>? = null

    private var localVideoTrack: VideoTrack?
    private var localAudioTrack: AudioTrack? = null

    private var videoSource: VideoSource? = null

    /**
     * True until startVideoCapturer actually starts capture; the capturer setter and closeInternal
     * read or reset it.
     */
    var isVideoSourceStopped: Boolean
        private set

    private var surfaceTextureHelper: SurfaceTextureHelper?
    private var isClosed = false
    internal var isErrorOccurred = false

    private val streamId: String

    val isVideoCall = peerConnectionParameters.videoCallEnabled

    internal var localSdp: SessionDescription? = null
    internal var videoTransceiver: RtpTransceiver? = null
    internal var audioTransceiver: RtpTransceiver? = null

    /**
     * Size passed to startCapture when capture starts or the capturer is replaced.
     */
    internal var resolution = DEFAULT_RESOLUTION
    internal var isAudioEnabled = false

    internal var isVideoEnabled = false
        private set

    private var capturer: VideoCapturer? = videoCapturer

    /**
     * For video calls only: stops and disposes the old capturer, and for a non-null value creates
     * a fresh SurfaceTextureHelper, initializes the new capturer against the existing video source
     * and resumes capture only if capture was running. Assigning null just disposes the old
     * capturer. Runs on the caller's thread, not on the executor.
     */
    var videoCapturer: VideoCapturer?
        get() {
            return capturer
        }
        set(value) {
            Logger.d("${tag()} setVideoCapturer(value: $value)")
            if (!isVideoCall) {
                return
            }

            try {
                capturer?.stopCapture()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            capturer?.dispose()
            capturer = value

            if (capturer != null) {
                // Each new capturer gets its own helper; the previous one is disposed first.
                surfaceTextureHelper?.dispose()
                surfaceTextureHelper =
                    SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
                capturer?.let {
                    initialize(it)
                }
                Logger.d("${tag()} isVideoCapturerStopped: $isVideoSourceStopped")
                if (!isVideoSourceStopped) {
                    capturer?.startCapture(resolution.width, resolution.height, DEFAULT_FPS)
                }
                // The source's screencast flag follows the new capturer, since the source was
                // created with the first capturer's flag.
                videoSource?.setIsScreencast(capturer?.isScreencast == true)
            }
        }

    init {
        // Incremented once per instance; closeInternal decrements it once, guarded by isClosed.
        Constants.peerConnectionCounter.incrementAndGet()
        isVideoSourceStopped = true
        queuedRemoteCandidates = ArrayList()
        isVideoEnabled = true
        isAudioEnabled = true
        streamId = UUID.randomUUID().toString()

        Logger.d(
            "${tag()} init(audioDirection: ${peerConnectionParameters.audioDirection}, " +
                    "videoDirection: ${peerConnectionParameters.videoDirection})"
        )

        // Decides whether both remote and local SDPs are rewritten to put ISAC first.
        isPreferIsac = peerConnectionParameters.audioCodec == "ISAC"
        val fieldTrials = getFieldTrials(peerConnectionParameters)

        // Process-wide initialization: loads the native libraries through ReLinker and applies the
        // field-trial string built above.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setNativeLibraryLoader(ReLinkerLibraryLoader(appContext))
                .setFieldTrials(fieldTrials)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )

        val adm = createJavaAudioDevice()
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(createVideoEncoderFactory())
            .setVideoDecoderFactory(createVideoDecoderFactory())
            .createPeerConnectionFactory()
        adm.release()

        // Starts with no ICE servers and policy ALL; setConfiguration supplies the real servers
        // and policy later.
        peerConnection =
            factory.createPeerConnection(
                createRTCConfiguration(emptyList(), TransportPolicy.ALL),
                pcObserver
            )

        // Only the offering side creates transceivers here; the answering side gets them from the
        // remote offer in setRemoteDescription.
        if (isInitiator) {
            addTransceivers()
        }

        if (isVideoCall) {
            videoSource = factory.createVideoSource(videoCapturer?.isScreencast == true)
            localVideoTrack =
                factory.createVideoTrack(UUID.randomUUID().toString(), videoSource).also {
                    it.setEnabled(isVideoEnabled)
                    localVideoSinks.forEach { sink -> it.addSink(sink) }
                }
            surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            // The capturer is initialized but not started, so isVideoSourceStopped stays true
            // until startVideoCapturer.
            videoCapturer?.let { initialize(it) }
        } else {
            videoSource = null
            localVideoTrack = null
            surfaceTextureHelper = null
        }

        // Every call has a local audio track, even when audio direction is receive-only;
        // setSenderAudioTrack decides whether it is sent.
        localAudioTrack = createAudioTrack()
    }

    /**
     * Without a track, both checks report false.
     */
    internal fun isAudioTrackEnabled() = localAudioTrack?.enabled() ?: false
    internal fun isVideoTrackEnabled() = localVideoTrack?.enabled() ?: false

    fun setConfiguration(iceServers: List<IceServer>, transportPolicy: TransportPolicy) {
        peerConnection?.setConfiguration(createRTCConfiguration(iceServers, transportPolicy))
    }

    /**
     * Returns true when a change was queued and false when closed or already at the requested
     * value; the same checks run again on the executor because earlier queued tasks may have
     * changed the state, so true does not guarantee the track changed.
     */
    fun setAudioEnabled(enable: Boolean): Boolean {
        Logger.d("${tag()} setAudioEnabled(enable: $enable) isClosed: $isClosed, isAudioEnabled: $isAudioEnabled.")
        if (!isClosed() && isAudioEnabled != enable) {
            runOnSingleThreadPool {
                Logger.d("${tag()} setAudioEnabled(enable: $enable) isClosed: $isClosed, isAudioEnabled: $isAudioEnabled.")
                if (isClosed()) return@runOnSingleThreadPool
                if (isAudioEnabled != enable) {
                    isAudioEnabled = enable
                    val result = localAudioTrack?.setEnabled(isAudioEnabled)
                    Logger.d("${tag()} setAudioEnabled result: $result")
                }
            }
            return true
        }
        return false
    }

    /**
     * Enabling while the camera is DISCONNECTED first calls startVideoCapturer, which queues its
     * capture start behind this task. isVideoEnabled follows the track only when setEnabled
     * reports a change; without a track it stays as is. onLocalVideoSettingsChanged fires only for
     * a real change that is not the initial value.
     */
    fun setVideoEnabled(
        enable: Boolean,
        state: CameraManager.CameraState,
        isInitialValue: Boolean
    ): Boolean {
        if (!isClosed() && isVideoEnabled != enable) {
            runOnSingleThreadPool {
                Logger.v(
                    "${tag()} setVideoEnabled(enable: $enable, state: $state, isInitialValue: $isInitialValue) " +
                            "isClosed: $isClosed, isVideoEnabled: $isVideoEnabled."
                )
                if (isClosed()) return@runOnSingleThreadPool
                if (isVideoEnabled != enable) {
                    if (enable && state == CameraManager.CameraState.DISCONNECTED && videoCapturer != null) {
                        startVideoCapturer()
                    }
                    val isChanged = localVideoTrack?.setEnabled(enable)
                    if (isChanged != null) {
                        isVideoEnabled = if (isChanged) enable else isVideoEnabled
                        if (isChanged && !isInitialValue) {
                            events.onLocalVideoSettingsChanged()
                        }
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * A no-op while capture is running; otherwise capture starts at the current resolution and
     * DEFAULT_FPS.
     */
    fun startVideoCapturer() {
        runOnSingleThreadPool {
            Logger.v(
                "${tag()} startVideoCapturer() " +
                        "videoCapturer: $videoCapturer, videoCapturerStopped: $isVideoSourceStopped"
            )
            if (isVideoSourceStopped) {
                videoCapturer?.startCapture(resolution.width, resolution.height, DEFAULT_FPS)
                isVideoSourceStopped = false
            }
        }
    }

    fun stopVideoCapturer() {
        runOnSingleThreadPool {
            Logger.v(
                "${tag()} stopVideoCapturer() " +
                        "videoCapturer: $videoCapturer, videoCapturerStopped: $isVideoSourceStopped"
            )
            if (!isVideoSourceStopped) {
                try {
                    videoCapturer?.stopCapture()
                } catch (e: InterruptedException) {
                }
                isVideoSourceStopped = true
            }
        }
    }

    /**
     * A non-positive width or height resets both to DEFAULT_RESOLUTION and a non-positive frame
     * rate to DEFAULT_FPS; for example (640, 0, 0) becomes the default size at 24 fps. Audio-only
     * calls have no video source, so nothing happens.
     */
    fun adaptVideoOutput(
        videoWidth: Int = DEFAULT_RESOLUTION.width,
        videoHeight: Int = DEFAULT_RESOLUTION.height,
        videoFps: Int = DEFAULT_FPS
    ) {
        runOnSingleThreadPool {
            Logger.v("${tag()} adaptVideoOutput(width: $videoWidth, height: $videoHeight, fps: $videoFps)")

            val width = if (videoWidth > 0 && videoHeight > 0) videoWidth else DEFAULT_RESOLUTION.width
            val height = if (videoWidth > 0 && videoHeight > 0) videoHeight else DEFAULT_RESOLUTION.height
            val frameRate = if (videoFps <= 0) DEFAULT_FPS else videoFps
            videoSource?.adaptOutputFormat(width, height, frameRate)
        }
    }

    /**
     * Reads the sender's current parameters, changes only the degradation preference and writes
     * them back; without a video transceiver nothing happens. Runs on the caller's thread.
     */
    fun setDegradationPreference(preference: RtpParameters.DegradationPreference) {
        videoTransceiver?.sender?.let {
            val parameters = it.parameters
            parameters.degradationPreference = preference
            val isApplied = it.setParameters(parameters)
            Logger.v("${tag()}setDegradationPreference(preference: $preference) isApplied: $isApplied")
        }
    }

    /**
     * Only the initiator may offer. Local tracks are attached to the senders before the offer so
     * it includes them. An ICE restart clears localSdp so SDPObserver.onCreateSuccess accepts the
     * new SDP instead of reporting "Multiple SDP create."
     */
    fun createOffer(isIceRestart: Boolean) {
        Logger.d("${tag()} createOffer()")
        if (!isInitiator) {
            Logger.e("${tag()} non-initiator requested createOffer()")
            return
        }
        runOnSingleThreadPool() {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            setSenderVideoTrack()
            setSenderAudioTrack()
            isIceRestarting = isIceRestart
            if (isIceRestart) {
                localSdp = null
            }
            peerConnection?.createOffer(sdpObserver, getMediaConstraints(isIceRestart))
        }
    }

    /**
     * Only the non-initiator answers, with empty constraints; localSdp is not cleared, so a second
     * answer on the same instance is reported as an error.
     */
    fun createAnswer() {
        Logger.d("[PeerConnection] createAnswer()")
        if (isInitiator) {
            return
        }
        runOnSingleThreadPool() {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            setSenderVideoTrack()
            setSenderAudioTrack()
            peerConnection?.createAnswer(sdpObserver, getMediaConstraints(false))
        }
    }

    /**
     * Applies the same codec preference rewrite as for local SDPs, then on the answering side
     * configures the transceivers created from the remote offer.
     */
    fun setRemoteDescription(sdp: SessionDescription) {
        runOnSingleThreadPool {
            Logger.d("${tag()} setRemoteDescription(${sdp.type})")
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            var sdpDescription = sdp.description
            if (isPreferIsac) {
                sdpDescription = preferCodec(sdpDescription, "ISAC", true)
            }
            if (isVideoCall) {
                sdpDescription = preferCodec(
                    sdpDescription,
                    getSdpVideoCodecName(peerConnectionParameters),
                    false
                )
            }

            val sdpRemote = createSessionDescription(sdp.type, sdpDescription)
            peerConnection?.setRemoteDescription(sdpObserver, sdpRemote)

            if (!isInitiator) {
                // Configure the transceivers with the local directions and remote sinks.
                peerConnection?.transceivers?.let { trans ->
                    trans.forEach { tran ->
                        tran.sender.setStreams(listOf(streamId))
                        when (tran.mediaType) {
                            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO -> {
                                tran.setDirection(
                                    peerConnectionParameters.videoDirection.toRtpTransceiverDirection()
                                )
                                val track = tran.receiver.track() as? VideoTrack
                                track?.let { t ->
                                    remoteVideoSinks.forEach { t.addSink(it) }
                                }
                                // If the offer holds several video transceivers, the last one
                                // visited is kept.
                                videoTransceiver = tran
                            }
                            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO -> {
                                tran.setDirection(
                                    peerConnectionParameters.audioDirection.toRtpTransceiverDirection()
                                )
                                audioTransceiver = tran
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * MutableList.add returns a Boolean, so the safe call yields null only when the queue is gone;
     * while the queue exists the candidate is stored, otherwise it is applied at once.
     */
    fun addRemoteIceCandidate(candidate: IceCandidate) {
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            if (queuedRemoteCandidates?.add(candidate) == null) {
                peerConnection?.addIceCandidate(candidate)
            }
        }
    }

    fun removeRemoteIceCandidates(candidates: Array<IceCandidate>) {
        runOnSingleThreadPool {
            if (isClosed()) return@runOnSingleThreadPool
            if (isErrorOccurred) return@runOnSingleThreadPool
            // Drain the queued remote candidates if there is any so that
            // they are processed in the proper order.
            drainCandidates()
            peerConnection?.removeIceCandidates(candidates)
        }
    }

    /**
     * When closed or errored the callback still gets an answer, a null report, so callers waiting
     * on it are not left hanging.
     */
    fun getStats(callback: RTCStatsCollectorCallback?) {
        runOnSingleThreadPool {
            if (!isClosed() && !isErrorOccurred) {
                peerConnection?.getStats(callback)
            } else {
                callback?.onStatsDelivered(null)
            }
        }
    }

    /**
     * Video gets a transceiver only for video calls, and the remote sinks are attached to its
     * receiver track right away; audio always gets one. Both use the configured directions and
     * this instance's stream id.
     */
    private fun addTransceivers() {
        Logger.d("${tag()} addTransceiver()")
        if (isVideoCall) {
            videoTransceiver = peerConnection?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(
                    peerConnectionParameters.videoDirection.toRtpTransceiverDirection(),
                    listOf(streamId)
                )
            )
            remoteVideoSinks.forEach {
                val track = videoTransceiver?.receiver?.track() as? VideoTrack
                track?.addSink(it)
            }
        }
        audioTransceiver = peerConnection?.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(
                peerConnectionParameters.audioDirection.toRtpTransceiverDirection(),
                listOf(streamId)
            )
        )
    }

    /**
     * Skipped for receive-only audio or when the local track is already attached; otherwise the
     * track is attached with the sender taking ownership of it.
     */
    private fun setSenderAudioTrack() {
        Logger.d("${tag()} setSenderAudioTrack() audioTransceiver: $audioTransceiver")
        if (isClosed()) return Logger.d("${tag()} setSenderAudioTrack() PeerConnection is disposed.")
        if (peerConnectionParameters.audioDirection != Direction.RECV_ONLY) {
            audioTransceiver?.sender?.let {
                if (it.track() == localAudioTrack) return Logger.d("${tag()} setSenderAudioTrack() already set.")
                val result = it.setTrack(localAudioTrack, true)
                Logger.d("${tag()} setSenderAudioTrack() result: $result")
            }
        }
    }

    private fun setSenderVideoTrack() {
        Logger.d("${tag()} setSenderVideoTrack() isVideoCall: $isVideoCall, videoTransceiver: $videoTransceiver, localVideoTrack: $localVideoTrack")
        if (isClosed()) return Logger.d("${tag()} setSenderVideoTrack() PeerConnection is disposed.")
        if (isVideoCall && peerConnectionParameters.videoDirection != Direction.RECV_ONLY) {
            videoTransceiver?.sender?.let {
                if (it.track() == localVideoTrack) return Logger.d("${tag()} setSenderVideoTrack() already set.")
                val result = it.setTrack(localVideoTrack, true)
                Logger.d("${tag()} setSenderVideoTrack() result: $result")
            }
        }
    }

    /**
     * The audio source is kept so closeInternal can dispose it; the track starts enabled or
     * disabled per isAudioEnabled.
     */
    private fun createAudioTrack(): AudioTrack? {
        Logger.d("${tag()} createAudioTrack()")
        audioSource = factory.createAudioSource(getAudioConstraints())
        return factory.createAudioTrack(UUID.randomUUID().toString(), audioSource)?.also {
            it.setEnabled(isAudioEnabled)
        }
    }

    /**
     * Connects the capturer to the video source's observer through the current
     * SurfaceTextureHelper; audio-only calls do nothing.
     */
    private fun initialize(videoCapturer: VideoCapturer) {
        Logger.d("${tag()} VideoCapturer.initialize(videoCapturer: $videoCapturer) isVideoCall: $isVideoCall")
        if (isVideoCall) {
            videoCapturer.initialize(
                surfaceTextureHelper,
                appContext,
                videoSource?.capturerObserver
            )
        }
    }

    /**
     * With hardware acceleration, the default factory is built with the Intel VP8 encoder enabled
     * and H264 High profile enabled only when that codec is configured; otherwise only software
     * encoders are used.
     */
    private fun createVideoEncoderFactory() = if (peerConnectionParameters.videoCodecHwAcceleration) {
        val enableH264HighProfile =
            "H264 High" == peerConnectionParameters.videoCodec
        DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, enableH264HighProfile)
    } else {
        SoftwareVideoEncoderFactory()
    }

    private fun createVideoDecoderFactory() = if (peerConnectionParameters.videoCodecHwAcceleration) {
        DefaultVideoDecoderFactory(eglBase.eglBaseContext)
    } else {
        SoftwareVideoDecoderFactory()
    }

    /**
     * All six record and playback error callbacks forward to reportError marked as audio errors;
     * built-in echo cancellation and noise suppression are on unless the parameters disable them.
     */
    private fun createJavaAudioDevice(): AudioDeviceModule {
        val audioRecordErrorCallback = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
            override fun onWebRtcAudioRecordInitError(errorMessage: String) {
                reportError(errorMessage, true)
            }

            override fun onWebRtcAudioRecordStartError(
                errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                errorMessage: String
            ) {
                reportError(errorMessage, true)
            }

            override fun onWebRtcAudioRecordError(errorMessage: String) {
                reportError(errorMessage, true)
            }
        }

        val audioTrackErrorCallback = object : JavaAudioDeviceModule.AudioTrackErrorCallback {
            override fun onWebRtcAudioTrackInitError(errorMessage: String) {
                reportError(errorMessage, true)
            }

            override fun onWebRtcAudioTrackStartError(
                errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
                errorMessage: String
            ) {
                reportError(errorMessage, true)
            }

            override fun onWebRtcAudioTrackError(errorMessage: String) {
                reportError(errorMessage, true)
            }
        }

        // Set audio record error callbacks.
        // Create new JavaAudioModule.
        return JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
            .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioSource(SendBirdCall.Options.preferredAudioSource)
            .setSamplesReadyCallback(localSamplesReadyCallback)
            .setRemoteSamplesReadyCallback(remoteSamplesReadyCallback)
            .createAudioDeviceModule()
    }

    /** Peer connection internals for initialization. */
    private fun createRTCConfiguration(
        iceServers: List<IceServer>,
        transportPolicy: TransportPolicy
    ): RTCConfiguration {
        // Fixed settings: TCP candidates off, balanced bundling, RTCP multiplexing required,
        // continual gathering, ECDSA certificates, DTLS-SRTP and Unified Plan. Only ALL and RELAY
        // set the ICE transport type; any other policy leaves the library default.
        return RTCConfiguration(iceServers).apply {
            tcpCandidatePolicy = TcpCandidatePolicy.DISABLED
            bundlePolicy = BundlePolicy.BALANCED
            rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = KeyType.ECDSA
            enableDtlsSrtp = true
            sdpSemantics = SdpSemantics.UNIFIED_PLAN

            when (transportPolicy) {
                TransportPolicy.ALL -> iceTransportsType = IceTransportsType.ALL
                TransportPolicy.RELAY -> iceTransportsType = IceTransportsType.RELAY
                else -> { }
            }
        }
    }

    /**
     * Empty constraints keep WebRTC's default processing; noAudioProcessing turns off echo
     * cancellation, gain control, high-pass filter and noise suppression together.
     */
    private fun getAudioConstraints(): MediaConstraints {
        // Create audio constraints.
        val audioConstraints = MediaConstraints()
        if (peerConnectionParameters.noAudioProcessing) {
            audioConstraints.mandatory.add(
                MediaConstraints.KeyValuePair(
                    "googEchoCancellation",
                    "false"
                )
            )
            audioConstraints.mandatory.add(
                MediaConstraints.KeyValuePair(
                    "googAutoGainControl",
                    "false"
                )
            )
            audioConstraints.mandatory.add(
                MediaConstraints.KeyValuePair(
                    "googHighpassFilter",
                    "false"
                )
            )
            audioConstraints.mandatory.add(
                MediaConstraints.KeyValuePair(
                    "googNoiseSuppression", "false"
                )
            )
        } // if (peerConnectionParameters.noAudioProcessing)
        return audioConstraints
    }

    /**
     * Errors raised on audio or WebRTC threads are handled on the executor, after the tasks
     * already queued.
     */
    private fun reportError(errorMessage: String, isAudioError: Boolean) {
        runOnSingleThreadPool(ReportErrorTask(isAudioError, this, errorMessage))
    }

    /**
     * Runs on the calling thread; once the queue is null further calls do nothing, so candidates
     * are applied once.
     */
    internal fun drainCandidates() {
        if (queuedRemoteCandidates != null) {
            queuedRemoteCandidates?.forEach {
                peerConnection?.addIceCandidate(it)
            }
            queuedRemoteCandidates = null
        }
    }

    /**
     * Queued rather than run directly, so pending operations finish before teardown.
     */
    fun close() {
        Logger.v("${tag()} close()")
        runOnSingleThreadPool() {
            closeInternal()
        }
    }

    /**
     * Disables local and remote tracks without touching isAudioEnabled or isVideoEnabled, which is
     * why unhold takes the local values explicitly.
     */
    fun hold() {
        if (isClosed()) { return }
        runOnSingleThreadPool() {
            localAudioTrack?.setEnabled(false)
            localVideoTrack?.setEnabled(false)
            audioTransceiver?.receiver?.track()?.setEnabled(false)
            videoTransceiver?.receiver?.track()?.setEnabled(false)
        }
    }

    /**
     * Local tracks take the given values; remote tracks are always re-enabled.
     */
    fun unhold(isAudioEnabled: Boolean, isVideoEnabled: Boolean) {
        if (isClosed()) { return }
        runOnSingleThreadPool() {
            localAudioTrack?.setEnabled(isAudioEnabled)
            localVideoTrack?.setEnabled(isVideoEnabled)
            audioTransceiver?.receiver?.track()?.setEnabled(true)
            videoTransceiver?.receiver?.track()?.setEnabled(true)
        }
    }

    internal fun isClosed(): Boolean {
        val isClosed = isClosed || peerConnection == null
        if (isClosed) {
            Logger.v("PeerConnection is closed.")
        }
        return isClosed
    }

    /**
     * Runs once: the isClosed guard makes repeated calls no-ops. The native connection is disposed
     * and nulled first, so queued tasks seeing isClosed() stop touching it. Capture is stopped
     * before the capturer, source, texture helper and factory are disposed, then the EglBase
     * passed in is released and listeners are told before isClosed is set.
     */
    private fun closeInternal() {
        Logger.v("${tag()} closeInternal() isClosed: $isClosed")
        if (isClosed) { return }
        Constants.peerConnectionCounter.decrementAndGet()

        peerConnection?.dispose()
        peerConnection = null

        audioSource?.dispose()
        audioSource = null

        try {
            videoCapturer?.stopCapture()
        } catch (e: InterruptedException) {
        }
        isVideoSourceStopped = true
        // The capturer setter disposes the capturer for video calls; for audio-only calls it
        // returns early.
        videoCapturer = null

        videoSource?.dispose()
        videoSource = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        factory.dispose()
        eglBase.release()
        events.onPeerConnectionClosed()
        PeerConnectionFactory.stopInternalTracingCapture()
        PeerConnectionFactory.shutdownInternalTracer()
        isClosed = true
        Logger.v("${tag()} closeInternal() finished.")
    }

    internal fun tag(): String {
        return "[PeerConnection][isInitiator: $isInitiator]" +
                "[audio: ${peerConnectionParameters.audioDirection}]" +
                "[video: ${peerConnectionParameters.videoDirection}]" +
                "[$this]"
    }

    /**
     * Both overloads feed the same executor, so lambdas and task objects share one ordering.
     */
    private fun runOnSingleThreadPool(runnable: () -> Unit) {
        executor.execute {
            runnable()
        }
    }

    private fun runOnSingleThreadPool(task: Runnable) {
        executor.execute(task)
    }

    /**
     * Callbacks arrive on WebRTC threads; candidate and connection state changes are posted to the
     * executor as tasks, and the rest are only logged.
     */
    inner class PCObserver : org.webrtc.PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            Logger.v("${tag()} PCObserver => onIceCandidate()")
            runOnSingleThreadPool(OnIceCandidateTask(this@PeerConnection, candidate))
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
            Logger.v("${tag()} PCObserver => onIceCandidatesRemoved() => candidates: ${candidates.size}")
            runOnSingleThreadPool(OnIceCandidatesRemovedTask(this@PeerConnection, candidates))
        }

        override fun onSignalingChange(newState: SignalingState) {
            Logger.v("${tag()} PCObserver => onSignalingChange() => SignalingState: $newState")
        }

        override fun onIceConnectionChange(newState: IceConnectionState) {
            runOnSingleThreadPool(OnIceConnectionChangeTask(this@PeerConnection, newState))
        }

        override fun onConnectionChange(newState: PeerConnectionState) {
            runOnSingleThreadPool(OnConnectionChangeTask(this@PeerConnection, newState))
        }

        override fun onIceGatheringChange(newState: IceGatheringState) {
            Logger.v("${tag()} PCObserver => onIceGatheringChange() => IceGatheringState: $newState")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            Logger.v("${tag()} PCObserver => onIceConnectionReceivingChange() => IceConnectionReceiving changed to $receiving")
        }

        override fun onAddStream(stream: MediaStream) {
            Logger.v("${tag()} PCObserver => onAddStream(streamId: ${stream.id})")
        }

        override fun onRemoveStream(stream: MediaStream) {
            Logger.v("${tag()} PCObserver => onRemoveStream()")
        }

        override fun onDataChannel(dc: DataChannel) {
        }

        override fun onRenegotiationNeeded() {
            Logger.v("${tag()} PCObserver => onRenegotiationNeeded()")
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            Logger.v("${tag()} PCObserver => onAddTrack(receiver: $receiver)")
        }

        /** Called following an update to the transceivers set when Unified Plan semantics are
         * being used.  */
        override fun onTrack(transceiver: RtpTransceiver) {
            Logger.v("${tag()} PCObserver => onTrack(${transceiver.mediaType}/${transceiver.direction})")
        }
    }

    // Handles the results of creating and setting session descriptions.
    inner class SDPObserver : SdpObserver {
        /**
         * Runs on a WebRTC thread. A second SDP while localSdp is set is reported as an error
         * instead of being used. Otherwise the SDP gets the codec preference rewrite, is stored as
         * localSdp and is handed to OnCreateSuccessTask on the executor.
         */
        override fun onCreateSuccess(origSdp: SessionDescription) {
            if (localSdp != null) {
                reportError("Multiple SDP create.", false)
                return
            }
            var sdpDescription = origSdp.description
            if (isPreferIsac) {
                sdpDescription = preferCodec(sdpDescription, "ISAC", true)
            }
            if (isVideoCall) {
                sdpDescription = preferCodec(
                    sdpDescription,
                    getSdpVideoCodecName(peerConnectionParameters),
                    false
                )
            }
            val sdp = createSessionDescription(origSdp.type, sdpDescription)
            localSdp = sdp
            runOnSingleThreadPool(OnCreateSuccessTask(this@PeerConnection, sdp))
        }

        /**
         * Handling is posted to the executor so it stays ordered with the other tasks.
         */
        override fun onSetSuccess() {
            runOnSingleThreadPool(OnSetSuccessTask(this@PeerConnection))
        }

        /**
         * Creation and apply failures are reported as non-audio errors.
         */
        override fun onCreateFailure(error: String) {
            reportError("createSDP error: $error", false)
        }

        override fun onSetFailure(error: String) {
            reportError("setSDP error: $error", false)
        }
    }

    private class ReLinkerLibraryLoader(val context: Context) : NativeLibraryLoader {
        /**
         * Any load exception becomes false, so factory initialization sees a failed load as a
         * result rather than as a thrown exception.
         */
        override fun load(name: String?): Boolean {
            return try {
                ReLinker.loadLibrary(context, name)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
