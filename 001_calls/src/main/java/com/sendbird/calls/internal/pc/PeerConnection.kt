package com.sendbird.calls.internal.pc

import java.util.regex.Pattern
import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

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

private const val DEFAULT_FPS = 24

val DEFAULT_RESOLUTION = Resolution.RESOLUTION_720P

private const val BPS_IN_KBPS = 1000

private const val RTCEVENTLOG_OUTPUT_DIR_NAME = "rtc_event_log"

internal fun getSdpVideoCodecName(parameters: PeerConnectionParameters): String {
    return when (parameters.videoCodec) {
        VIDEO_CODEC_VP8 -> VIDEO_CODEC_VP8
        VIDEO_CODEC_VP9 -> VIDEO_CODEC_VP9
        // Both H264 profile names map to the plain SDP codec name, and any unrecognised codec
        // falls back to VP8.
        VIDEO_CODEC_H264_HIGH, VIDEO_CODEC_H264_BASELINE -> VIDEO_CODEC_H264
        else -> VIDEO_CODEC_VP8
    }
}

/**
 * Each trial string ends in "/" so entries can be joined directly. The Intel VP8 trial is always
 * included.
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
    // The trailing space keeps a prefix such as "m=audiox" from matching.
    val mediaDescription = if (isAudio) "m=audio " else "m=video "
    for (i in sdpLines.indices) {
        if (sdpLines[i].startsWith(mediaDescription))
            return i
    }
    return -1
}

/**
 * An empty input gives "". For example, ["a","b"] with "\r\n" and delimiterAtEnd gives
 * "a\r\nb\r\n".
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

private fun movePayloadTypesToFront(preferredPayloadTypes: List<String>, mLine: String): String? {
    // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
    val origLineParts = mLine.split(" ")
    // At least one payload type must follow the three header fields, or null is returned.
    if (origLineParts.size <= 3) {
        return null
    }
    val header = origLineParts.subList(0, 3)
    val unpreferredPayloadTypes = origLineParts.subList(3, origLineParts.size).toMutableList()
    // The preferred types are removed here so each appears only once. For example, "m=video 9
    // UDP/TLS/RTP/SAVPF 96 97 98" with [98] becomes "... 98 96 97".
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
    // The SDP is returned unchanged when there is no matching m-line, no matching rtpmap, or no
    // payload types.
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
    if (codecPayloadTypes.isEmpty()) {
        return sdpDescription
    }
    val newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex])
    if (newMLine == null)
        return sdpDescription
    lines[mLineIndex] = newMLine
    return joinString(lines.toList(), "\r\n", true)
}

internal fun getMediaConstraints(isIceRestart: Boolean): MediaConstraints {
    val sdpMediaConstraints = MediaConstraints()
    if (isIceRestart)
        // Without an ICE restart the constraints are left empty.
        sdpMediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
    return sdpMediaConstraints
}

internal fun createSessionDescription(type: SessionDescription.Type, description: String): SessionDescription {
    // Surrounding whitespace is trimmed so the description ends with exactly one CRLF.
    return SessionDescription(type, description.trim() + "\r\n")
}
