/*
 * Builds one snapshot of WebRTC video statistics from a map of RTCStats reports and turns it into
 * a Gson JsonObject with snake_case keys. Each property is read once at construction from a report
 * kind and a member name, and packetsReceived and packetsLost are derived by subtracting the
 * totals held by the previous snapshot passed to the constructor. Snapshots are then folded
 * together in place: append adds counters, merge keeps the larger counter, and both sum the
 * interval deltas and average the sampled sizes, frame rate and rtt, weighting each by a count
 * that starts at 0 or 1. packetsLostRate is computed from the folded deltas whenever it is read,
 * so toJson reflects whatever folding has happened before it is called.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.internal.util.safeDivide
import com.sendbird.calls.internal.util.safeMax
import com.sendbird.calls.internal.util.safeMinus
import com.sendbird.calls.internal.util.safePlus
import com.sendbird.calls.internal.util.safeTimes
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * Output key for the codec string; like every JSON_MEMBER_ constant it is used only in toJson, so
 * renaming one changes the emitted JSON but not what is read from the reports.
 */
private const val JSON_MEMBER_CODEC = "codec"

/**
 * Report kinds passed as the first argument of getMember; the inbound kind feeds the received
 * counters and the outbound kind the sender counters.
 */
private const val STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM = "RTCInboundRTPVideoStream"
private const val STREAM_TYPE_OUTBOUND_RTP_VIDEO_STREAM = "RTCOutboundRTPVideoStream"

/**
 * Member names read from the inbound video report; each has a snake_case twin below that is used
 * only as a key in toJson.
 */
private const val MEMBER_FIR_COUNT = "firCount"
private const val MEMBER_PLI_COUNT = "pliCount"
private const val MEMBER_NACK_COUNT = "nackCount"
private const val MEMBER_QP_SUM = "qpSum"

private const val JSON_MEMBER_FIR_COUNT = "fir_count"
private const val JSON_MEMBER_PLI_COUNT = "pli_count"
private const val JSON_MEMBER_NACK_COUNT = "nack_count"
private const val JSON_MEMBER_QP_SUM = "qp_sum"

private const val MEMBER_BYTES_RECEIVED = "bytesReceived"
private const val MEMBER_PACKETS_RECEIVED = "packetsReceived"
private const val MEMBER_HEADER_BYTES_RECEIVED = "headerBytesReceived"
private const val MEMBER_PACKETS_LOST = "packetsLost"

/**
 * Two output keys per received packet figure: total_packets_received carries the cumulative
 * counter and packets_received the delta since the previous snapshot, and total_packets_lost and
 * packets_lost pair up the same way.
 */
private const val JSON_MEMBER_BYTES_RECEIVED = "bytes_received"
private const val JSON_MEMBER_TOTAL_PACKETS_RECEIVED = "total_packets_received"
private const val JSON_MEMBER_PACKETS_RECEIVED_DELTA = "packets_received"
private const val JSON_MEMBER_HEADER_BYTES_RECEIVED = "header_bytes_received"
private const val JSON_MEMBER_TOTAL_PACKETS_LOST = "total_packets_lost"
private const val JSON_MEMBER_PACKETS_LOST_DELTA = "packets_lost"

private const val MEMBER_FRAMES_DECODED = "framesDecoded"
private const val MEMBER_KEY_FRAMES_DECODED = "keyFramesDecoded"
private const val MEMBER_TOTAL_INTER_FRAME_DELAY = "totalInterFrameDelay"
private const val MEMBER_TOTAL_SQUARED_INTER_FRAME_DELAY = "totalSquaredInterFrameDelay"
private const val MEMBER_TOTAL_DECODE_TIME = "totalDecodeTime"

private const val JSON_MEMBER_FRAMES_DECODED = "frames_decoded"
private const val JSON_MEMBER_KEY_FRAMES_DECODED = "key_frames_decoded"
private const val JSON_MEMBER_TOTAL_INTER_FRAME_DELAY = "total_inter_frame_delay"
private const val JSON_MEMBER_TOTAL_SQUARED_INTER_FRAME_DELAY = "total_squared_inter_frame_delay"
private const val JSON_MEMBER_TOTAL_DECODE_TIME = "total_decode_time"

/**
 * Track reports are looked up with a third argument, the media kind video, in addition to the
 * report kind and member name.
 */
private const val STREAM_TYPE_TRACK_RECEIVER = "RTCMediaStreamTrack_receiver"
private const val STREAM_TYPE_TRACK_SENDER = "RTCMediaStreamTrack_sender"

private const val MEDIA_KIND_VIDEO = "video"

private const val MEMBER_FRAME_WIDTH = "frameWidth"
private const val MEMBER_FRAME_HEIGHT = "frameHeight"
private const val MEMBER_FRAMES_RECEIVED = "framesReceived"
private const val MEMBER_FRAMES_DROPPED = "framesDropped"
private const val MEMBER_FREEZE_COUNT = "freezeCount"
private const val MEMBER_PAUSE_COUNT = "pauseCount"

/**
 * Jitter buffer delay and its emitted count are read and serialized as two separate values; no
 * ratio between them is computed here.
 */
private const val MEMBER_JITTER_BUFFER_DELAY = "jitterBufferDelay"
private const val MEMBER_JITTER_BUFFER_EMITTED_COUNT = "jitterBufferEmittedCount"

private const val MEMBER_TOTAL_FREEZES_DURATION = "totalFreezesDuration"
private const val MEMBER_TOTAL_PAUSES_DURATION = "totalPausesDuration"
private const val MEMBER_TOTAL_FRAMES_DURATION = "totalFramesDuration"
private const val MEMBER_SUM_OF_SQUARED_FRAMES_DURATION = "sumOfSquaredFramesDuration"

private const val JSON_MEMBER_RECEIVED_FRAME_WIDTH = "received_frame_width"
private const val JSON_MEMBER_RECEIVED_FRAME_HEIGHT = "received_frame_height"
private const val JSON_MEMBER_FRAMES_RECEIVED = "frames_received"
private const val JSON_MEMBER_FRAMES_DROPPED = "frames_dropped"
private const val JSON_MEMBER_FREEZE_COUNT = "freeze_count"
private const val JSON_MEMBER_PAUSE_COUNT = "pause_count"
private const val JSON_MEMBER_JITTER_BUFFER_DELAY = "jitter_buffer_delay"
private const val JSON_MEMBER_JITTER_BUFFER_EMITTED_COUNT = "jitter_buffer_emitted_count"
private const val JSON_MEMBER_TOTAL_FREEZES_DURATION = "total_freezes_duration"
private const val JSON_MEMBER_TOTAL_PAUSES_DURATION = "total_pauses_duration"
private const val JSON_MEMBER_TOTAL_FRAMES_DURATION = "total_frames_duration"
private const val JSON_MEMBER_SUM_OF_SQUARED_FRAMES_DURATION = "sum_of_squared_frames_duration"

/**
 * Sent sizes reuse the frameWidth and frameHeight member names from the sender track report and
 * differ from the received sizes only in report kind and output key.
 */
private const val JSON_MEMBER_SENT_FRAME_WIDTH = "sent_frame_width"
private const val JSON_MEMBER_SENT_FRAME_HEIGHT = "sent_frame_height"

/**
 * The video source report is looked up without the media kind argument, unlike the track reports.
 */
private const val STREAM_TYPE_VIDEO_SOURCE = "RTCVideoSource"

private const val MEMBER_VIDEO_SOURCE_WIDTH = "width"
private const val MEMBER_VIDEO_SOURCE_HEIGHT = "height"
private const val MEMBER_VIDEO_SOURCE_FRAMES_PER_SECOND = "framesPerSecond"

private const val JSON_MEMBER_VIDEO_SOURCE_WIDTH = "video_source_width"
private const val JSON_MEMBER_VIDEO_SOURCE_HEIGHT = "video_source_height"
private const val JSON_MEMBER_VIDEO_SOURCE_FRAMES_PER_SECOND = "video_source_frames_per_second"

private const val MEMBER_PACKETS_SENT = "packetsSent"
private const val MEMBER_RETRANSMITTED_PACKETS_SENT = "retransmittedPacketsSent"
private const val MEMBER_QUALITY_LIMITATION_REASON = "qualityLimitationReason"
private const val MEMBER_QUALITY_LIMITATION_RESOLUTION_CHANGES = "qualityLimitationResolutionChanges"

private const val JSON_MEMBER_TOTAL_PACKETS_SENT = "total_packets_sent"
private const val JSON_MEMBER_RETRANSMITTED_PACKETS_SENT = "retransmitted_packets_sent"
private const val JSON_MEMBER_QUALITY_LIMITATION_REASON = "quality_limitation_reason"
private const val JSON_MEMBER_QUALITY_LIMITATION_RESOLUTION_CHANGES = "quality_limitation_resolution_changes"

private const val STREAM_TYPE_REMOTE_INBOUND_RTP_VIDEO_STREAM = "RTCRemoteInboundRtpVideoStream"

/**
 * roundTripTime is read as a Double and converted to an Int in the rtt initializer.
 */
private const val MEMBER_RTT = "roundTripTime"

private const val JSON_MEMBER_RTT = "rtt"

/**
 * Key for the computed loss rate, the only output that is not read from a report.
 */
private const val JSON_MEMBER_PACKETS_LOST_RATE = "packets_lost_rate"

/**
 * Each instance is mutable; append and merge rewrite its properties in place and only read from
 * the instance they are given.
 */
internal class VideoStat(
    stats: Map<String, RTCStats>,
    private val previousVideoStat: VideoStat?
) {
    /**
     * A non-null codec from a later snapshot replaces this one during update; a null codec leaves
     * it as is.
     */
    var codec: String? = stats.getCodec(true)

    var firCount: Long? = stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_FIR_COUNT)
    var pliCount: Long? = stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_PLI_COUNT)
    var nackCount: Long? = stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_NACK_COUNT)
    /**
     * getMember's type argument is inferred from the declared property type, as the explicit
     * Double on the rtt lookup shows, so changing a property's type changes what the lookup is
     * asked to return.
     */
    var qpSum: BigInteger? = stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_QP_SUM)

    var bytesReceived: BigInteger? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_BYTES_RECEIVED)
    var totalPacketsReceived: Long? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_PACKETS_RECEIVED)
    /**
     * Delta since the previous snapshot, e.g. a total of 1200 now and 1000 in previousVideoStat
     * gives 200. The safe call means a null total here makes the delta null without calling
     * safeMinus at all.
     */
    var packetsReceived: Long? =
        totalPacketsReceived?.safeMinus(previousVideoStat?.totalPacketsReceived)
    var headerBytesReceived: BigInteger? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_HEADER_BYTES_RECEIVED)

    /**
     * Typed Int, unlike the Long received total, so the loss delta is an Int and the rate's
     * denominator mixes Int and Long.
     */
    var totalPacketsLost: Int? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_PACKETS_LOST)
    /**
     * Loss delta computed the same way as packetsReceived; these two deltas are the only inputs of
     * packetsLostRate.
     */
    var packetsLost: Int? =
        totalPacketsLost?.safeMinus(previousVideoStat?.totalPacketsLost)

    var framesDecoded: Long? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_FRAMES_DECODED)
    var keyFramesDecoded: Long? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_KEY_FRAMES_DECODED)
    var totalInterFrameDelay: Double? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_TOTAL_INTER_FRAME_DELAY)
    var totalSquaredInterFrameDelay: Double? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_TOTAL_SQUARED_INTER_FRAME_DELAY)
    var totalDecodeTime: Double? =
        stats.getMember(STREAM_TYPE_INBOUND_RTP_VIDEO_STREAM, MEMBER_TOTAL_DECODE_TIME)

    var receivedFrameWidth: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_FRAME_WIDTH, MEDIA_KIND_VIDEO)
    /**
     * A count of 1 marks that this snapshot sampled the width; update uses it as the value's
     * weight, so a snapshot without a width adds no weight to the average.
     */
    var receivedFrameWidthCount: Int = if (receivedFrameWidth == null) 0 else 1
    var receivedFrameHeight: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_FRAME_HEIGHT, MEDIA_KIND_VIDEO)
    /**
     * Same 0-or-1 weight for the received height, kept apart from the width count because either
     * value can be missing on its own.
     */
    var receivedFrameHeightCount: Int = if (receivedFrameHeight == null) 0 else 1
    var framesReceived: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_FRAMES_RECEIVED, MEDIA_KIND_VIDEO)
    var framesDropped: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_FRAMES_DROPPED, MEDIA_KIND_VIDEO)
    var freezeCount: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_FREEZE_COUNT, MEDIA_KIND_VIDEO)
    var pauseCount: Long? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_PAUSE_COUNT, MEDIA_KIND_VIDEO)
    var jitterBufferDelay: Double? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_JITTER_BUFFER_DELAY, MEDIA_KIND_VIDEO)
    var jitterBufferEmittedCount: BigInteger? = stats.getMember(
        STREAM_TYPE_TRACK_RECEIVER,
        MEMBER_JITTER_BUFFER_EMITTED_COUNT,
        MEDIA_KIND_VIDEO
    )
    var totalFreezesDuration: Double? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_TOTAL_FREEZES_DURATION, MEDIA_KIND_VIDEO)
    var totalPausesDuration: Double? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_TOTAL_PAUSES_DURATION, MEDIA_KIND_VIDEO)
    var totalFramesDuration: Double? =
        stats.getMember(STREAM_TYPE_TRACK_RECEIVER, MEMBER_TOTAL_FRAMES_DURATION, MEDIA_KIND_VIDEO)
    var sumOfSquaredFramesDuration: Double? = stats.getMember(
        STREAM_TYPE_TRACK_RECEIVER,
        MEMBER_SUM_OF_SQUARED_FRAMES_DURATION,
        MEDIA_KIND_VIDEO
    )

    var sentFrameWidth: Long? =
        stats.getMember(STREAM_TYPE_TRACK_SENDER, MEMBER_FRAME_WIDTH, MEDIA_KIND_VIDEO)
    /**
     * Sender sizes carry their own weights, so received and sent averages can be built from
     * different numbers of samples.
     */
    var sentFrameWidthCount: Int = if (sentFrameWidth == null) 0 else 1
    var sentFrameHeight: Long? =
        stats.getMember(STREAM_TYPE_TRACK_SENDER, MEMBER_FRAME_HEIGHT, MEDIA_KIND_VIDEO)
    var sentFrameHeightCount: Int = if (sentFrameHeight == null) 0 else 1
    var videoSourceWidth: Long? = stats.getMember(STREAM_TYPE_VIDEO_SOURCE, MEMBER_VIDEO_SOURCE_WIDTH)
    /**
     * The video source width, height and frame rate each get a weight, so missing source values do
     * not pull their averages toward zero.
     */
    var videoSourceWidthCount: Int = if (videoSourceWidth == null) 0 else 1
    var videoSourceHeight: Long? = stats.getMember(STREAM_TYPE_VIDEO_SOURCE, MEMBER_VIDEO_SOURCE_HEIGHT)
    var videoSourceHeightCount: Int = if (videoSourceHeight == null) 0 else 1
    var videoSourceFramesPerSecond: Long? =
        stats.getMember(STREAM_TYPE_VIDEO_SOURCE, MEMBER_VIDEO_SOURCE_FRAMES_PER_SECOND)
    var videoSourceFramesPerSecondCount: Int = if (videoSourceFramesPerSecond == null) 0 else 1

    // Stats for sender
    var totalPacketsSent: Long? =
        stats.getMember(STREAM_TYPE_OUTBOUND_RTP_VIDEO_STREAM, MEMBER_PACKETS_SENT)
    /**
     * Retransmitted packets use BigInteger while totalPacketsSent uses Long; update keeps each
     * type because both branches combine values of the same type.
     */
    var retransmittedPacketsSent: BigInteger? =
        stats.getMember(STREAM_TYPE_OUTBOUND_RTP_VIDEO_STREAM, MEMBER_RETRANSMITTED_PACKETS_SENT)
    /**
     * A string, so update cannot add or compare it; a non-null reason from the other snapshot
     * simply replaces this one.
     */
    var qualityLimitationReason: String? =
        stats.getMember(STREAM_TYPE_OUTBOUND_RTP_VIDEO_STREAM, MEMBER_QUALITY_LIMITATION_REASON)
    var qualityLimitationResolutionChanges: Long? = stats.getMember(
        STREAM_TYPE_OUTBOUND_RTP_VIDEO_STREAM,
        MEMBER_QUALITY_LIMITATION_RESOLUTION_CHANGES
    )

    // Round trip time in milliseconds
    var rtt: Int? =
        stats.getMember<Double>(STREAM_TYPE_REMOTE_INBOUND_RTP_VIDEO_STREAM, MEMBER_RTT)?.let {
            (it * 1000).toInt()
        }
    /**
     * rtt is roundTripTime in seconds times 1000, truncated toward zero by toInt, e.g. 0.0425 s
     * gives 42 ms; this count then weights that single sample in update.
     */
    var rttCount: Int = if (rtt == null) 0 else 1

    /**
     * Recomputed on every read from the interval deltas packetsLost and packetsReceived, so
     * assigning it has no effect, and snapshots summed by append or merge give the rate of their
     * summed intervals. The result is a percentage of packets lost in the interval, e.g. 5 lost
     * and 95 received gives 5 / (5 + 95) * 100 = 5.0.
     */
    var packetsLostRate: Double? = null
        get() {
            // The first snapshot has no previous one, so its rate covers everything since the
            // stream began. A missing delta yields null.
            val packetsLost = packetsLost ?: return null
            // packetsLost is an Int and packetsReceived a Long, so the sum in the division below
            // is a Long and the quotient is a Double.
            val packetsReceived = packetsReceived ?: return null
            return when {
                // A negative delta, which arises when a total is lower than the previous
                // snapshot's, yields null instead of a rate computed from it.
                packetsLost < 0 || packetsReceived < 0L -> null
                else -> (packetsLost.toDouble() / (packetsLost + packetsReceived) * 100).let {
                    // Both deltas zero gives 0.0 / 0 = NaN, reported as 0.0, so an interval with
                    // no packets reads as no loss.
                    if (it.isNaN()) 0.0 else it
                }
            }
        }

    /**
     * Writes each property under its snake_case key; the weighting counts and previousVideoStat
     * are never written, and packetsLostRate is evaluated at this call through its getter.
     */
    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addNullable(JSON_MEMBER_CODEC, codec)

            addNullable(JSON_MEMBER_FIR_COUNT, firCount)
            addNullable(JSON_MEMBER_PLI_COUNT, pliCount)
            addNullable(JSON_MEMBER_NACK_COUNT, nackCount)
            addNullable(JSON_MEMBER_QP_SUM, qpSum)

            addNullable(JSON_MEMBER_BYTES_RECEIVED, bytesReceived)
            addNullable(JSON_MEMBER_TOTAL_PACKETS_RECEIVED, totalPacketsReceived)
            // The delta is written next to the cumulative total above, so one object carries both
            // the running counter and the interval figure.
            addNullable(JSON_MEMBER_PACKETS_RECEIVED_DELTA, packetsReceived)
            addNullable(JSON_MEMBER_HEADER_BYTES_RECEIVED, headerBytesReceived)
            addNullable(JSON_MEMBER_TOTAL_PACKETS_LOST, totalPacketsLost)
            addNullable(JSON_MEMBER_PACKETS_LOST_DELTA, packetsLost)

            addNullable(JSON_MEMBER_FRAMES_DECODED, framesDecoded)
            addNullable(JSON_MEMBER_KEY_FRAMES_DECODED, keyFramesDecoded)
            addNullable(JSON_MEMBER_TOTAL_INTER_FRAME_DELAY, totalInterFrameDelay)
            addNullable(JSON_MEMBER_TOTAL_SQUARED_INTER_FRAME_DELAY, totalSquaredInterFrameDelay)
            addNullable(JSON_MEMBER_TOTAL_DECODE_TIME, totalDecodeTime)

            // Received and sent sizes, source values and rtt are written as they stand, which
            // after any update means their weighted averages rather than the last sample.
            addNullable(JSON_MEMBER_RECEIVED_FRAME_WIDTH, receivedFrameWidth)
            addNullable(JSON_MEMBER_RECEIVED_FRAME_HEIGHT, receivedFrameHeight)
            addNullable(JSON_MEMBER_FRAMES_RECEIVED, framesReceived)
            addNullable(JSON_MEMBER_FRAMES_DROPPED, framesDropped)
            addNullable(JSON_MEMBER_FREEZE_COUNT, freezeCount)
            addNullable(JSON_MEMBER_PAUSE_COUNT, pauseCount)
            addNullable(JSON_MEMBER_JITTER_BUFFER_DELAY, jitterBufferDelay)
            addNullable(JSON_MEMBER_JITTER_BUFFER_EMITTED_COUNT, jitterBufferEmittedCount)
            addNullable(JSON_MEMBER_TOTAL_FREEZES_DURATION, totalFreezesDuration)
            addNullable(JSON_MEMBER_TOTAL_PAUSES_DURATION, totalPausesDuration)
            addNullable(JSON_MEMBER_TOTAL_FRAMES_DURATION, totalFramesDuration)
            addNullable(JSON_MEMBER_SUM_OF_SQUARED_FRAMES_DURATION, sumOfSquaredFramesDuration)

            addNullable(JSON_MEMBER_SENT_FRAME_WIDTH, sentFrameWidth)
            addNullable(JSON_MEMBER_SENT_FRAME_HEIGHT, sentFrameHeight)
            addNullable(JSON_MEMBER_VIDEO_SOURCE_WIDTH, videoSourceWidth)
            addNullable(JSON_MEMBER_VIDEO_SOURCE_HEIGHT, videoSourceHeight)
            addNullable(JSON_MEMBER_VIDEO_SOURCE_FRAMES_PER_SECOND, videoSourceFramesPerSecond)

            addNullable(JSON_MEMBER_TOTAL_PACKETS_SENT, totalPacketsSent)
            addNullable(JSON_MEMBER_RETRANSMITTED_PACKETS_SENT, retransmittedPacketsSent)
            addNullable(JSON_MEMBER_QUALITY_LIMITATION_REASON, qualityLimitationReason)
            addNullable(
                JSON_MEMBER_QUALITY_LIMITATION_RESOLUTION_CHANGES,
                qualityLimitationResolutionChanges
            )
            // Written in milliseconds, as converted in the initializer.
            addNullable(JSON_MEMBER_RTT, rtt)

            // Reading the getter here means the rate reflects the deltas after every append or
            // merge made so far.
            addNullable(JSON_MEMBER_PACKETS_LOST_RATE, packetsLostRate)
        }
    }

    /**
     * Folds other into this snapshot with counters combined through safePlus, e.g. firCount 3 and
     * 5 become 8.
     */
    internal fun append(other: VideoStat) {
        update(false, other)
    }

    /**
     * Folds other into this snapshot keeping the larger counter through safeMax, e.g. firCount 3
     * and 5 become 5.
     */
    internal fun merge(other: VideoStat) {
        update(true, other)
    }

    /**
     * Only this object is written and other is only read. Step order matters for the averages,
     * where each value must be computed from the old counts before its count is raised.
     */
    private fun update(isMerge: Boolean, other: VideoStat) {
        other.codec?.let {
            codec = it
        }

        // Receiver feedback counters: merge keeps the larger value, append adds them.
        firCount = if (isMerge) firCount.safeMax(other.firCount) else firCount.safePlus(other.firCount)
        pliCount = if (isMerge) pliCount.safeMax(other.pliCount) else pliCount.safePlus(other.pliCount)
        nackCount = if (isMerge) nackCount.safeMax(other.nackCount) else nackCount.safePlus(other.nackCount)
        qpSum = if (isMerge) qpSum.safeMax(other.qpSum) else qpSum.safePlus(other.qpSum)

        // The received totals follow the same max-or-add rule.
        bytesReceived =
            if (isMerge) bytesReceived.safeMax(other.bytesReceived) else bytesReceived.safePlus(other.bytesReceived)
        // In append mode totalPacketsReceived becomes the sum of both totals, while
        // packetsReceived is summed separately further down.
        totalPacketsReceived =
            if (isMerge) totalPacketsReceived.safeMax(other.totalPacketsReceived) else totalPacketsReceived.safePlus(
                other.totalPacketsReceived
            )
        headerBytesReceived = if (isMerge) {
            headerBytesReceived.safeMax(other.headerBytesReceived)
        } else {
            headerBytesReceived.safePlus(other.headerBytesReceived)
        }
        // The loss total follows the same rule; the loss delta that feeds the rate is handled on
        // its own below.
        totalPacketsLost =
            if (isMerge) totalPacketsLost.safeMax(other.totalPacketsLost) else totalPacketsLost.safePlus(other.totalPacketsLost)

        // Decode counters and their time sums are combined by the same max-or-add rule, with no
        // averaging applied to the delay sums.
        framesDecoded =
            if (isMerge) framesDecoded.safeMax(other.framesDecoded) else framesDecoded.safePlus(other.framesDecoded)
        keyFramesDecoded = if (isMerge) {
            keyFramesDecoded.safeMax(other.keyFramesDecoded)
        } else {
            keyFramesDecoded.safePlus(other.keyFramesDecoded)
        }
        totalInterFrameDelay = if (isMerge) {
            totalInterFrameDelay.safeMax(other.totalInterFrameDelay)
        } else {
            totalInterFrameDelay.safePlus(other.totalInterFrameDelay)
        }
        totalSquaredInterFrameDelay =
            if (isMerge) totalSquaredInterFrameDelay.safeMax(other.totalSquaredInterFrameDelay) else totalSquaredInterFrameDelay.safePlus(
                other.totalSquaredInterFrameDelay
            )
        totalDecodeTime = if (isMerge) {
            totalDecodeTime.safeMax(other.totalDecodeTime)
        } else {
            totalDecodeTime.safePlus(other.totalDecodeTime)
        }

        // Track receive counters and durations use the same rule as the inbound report counters.
        framesReceived =
            if (isMerge) framesReceived.safeMax(other.framesReceived) else framesReceived.safePlus(other.framesReceived)
        framesDropped =
            if (isMerge) framesDropped.safeMax(other.framesDropped) else framesDropped.safePlus(other.framesDropped)
        freezeCount =
            if (isMerge) freezeCount.safeMax(other.freezeCount) else freezeCount.safePlus(other.freezeCount)
        pauseCount =
            if (isMerge) pauseCount.safeMax(other.pauseCount) else pauseCount.safePlus(other.pauseCount)
        jitterBufferDelay =
            if (isMerge) jitterBufferDelay.safeMax(other.jitterBufferDelay) else jitterBufferDelay.safePlus(
                other.jitterBufferDelay
            )
        jitterBufferEmittedCount = if (isMerge) {
            jitterBufferEmittedCount.safeMax(other.jitterBufferEmittedCount)
        } else {
            jitterBufferEmittedCount.safePlus(other.jitterBufferEmittedCount)
        }
        totalFreezesDuration = if (isMerge) {
            totalFreezesDuration.safeMax(other.totalFreezesDuration)
        } else {
            totalFreezesDuration.safePlus(other.totalFreezesDuration)
        }
        totalPausesDuration =
            if (isMerge) totalPausesDuration.safeMax(other.totalPausesDuration) else totalPausesDuration.safePlus(
                other.totalPausesDuration
            )
        totalFramesDuration = if (isMerge) {
            totalFramesDuration.safeMax(other.totalFramesDuration)
        } else {
            totalFramesDuration.safePlus(other.totalFramesDuration)
        }
        sumOfSquaredFramesDuration = if (isMerge) {
            sumOfSquaredFramesDuration.safeMax(other.sumOfSquaredFramesDuration)
        } else {
            sumOfSquaredFramesDuration.safePlus(other.sumOfSquaredFramesDuration)
        }

        // Sender totals follow the same max-or-add rule as the receiver totals.
        totalPacketsSent =
            if (isMerge) totalPacketsSent.safeMax(other.totalPacketsSent) else totalPacketsSent.safePlus(other.totalPacketsSent)
        retransmittedPacketsSent = if (isMerge) {
            retransmittedPacketsSent.safeMax(other.retransmittedPacketsSent)
        } else {
            retransmittedPacketsSent.safePlus(other.retransmittedPacketsSent)
        }
        // Same replace-if-present rule as codec: a null reason from other never clears this one.
        other.qualityLimitationReason?.let {
            qualityLimitationReason = it
        }
        // Resolution change count is a counter, so it uses max or add like the other counters and
        // not replacement.
        qualityLimitationResolutionChanges = if (isMerge) {
            qualityLimitationResolutionChanges.safeMax(other.qualityLimitationResolutionChanges)
        } else {
            qualityLimitationResolutionChanges.safePlus(other.qualityLimitationResolutionChanges)
        }

        // These deltas are summed in both modes, unlike the totals they were derived from, and
        // packetsLostRate is read from them.
        packetsLost = packetsLost.safePlus(other.packetsLost)
        // Summing both deltas means the rate read later is lost over lost plus received for all
        // folded intervals together, not an average of per-snapshot rates.
        packetsReceived = packetsReceived.safePlus(other.packetsReceived)

        // Weighted averages of the sampled values
        receivedFrameWidth = receivedFrameWidth.safeTimes(receivedFrameWidthCount).safePlus(
            other.receivedFrameWidth.safeTimes(other.receivedFrameWidthCount)
        )
            .safeDivide(receivedFrameWidthCount + other.receivedFrameWidthCount)
        // Raised only after the average so the division above used the old weights, e.g. 640 with
        // count 1 and 1280 with count 1 give (640*1 + 1280*1) / (1 + 1) = 960, and the count
        // becomes 2 so a later 320 counts once against 960's two.
        receivedFrameWidthCount += other.receivedFrameWidthCount

        receivedFrameHeight = receivedFrameHeight.safeTimes(receivedFrameHeightCount).safePlus(
            other.receivedFrameHeight.safeTimes(other.receivedFrameHeightCount)
        )
            .safeDivide(receivedFrameHeightCount + other.receivedFrameHeightCount)
        // Height count is raised after its own average, independent of the width count.
        receivedFrameHeightCount += other.receivedFrameHeightCount

        sentFrameWidth = sentFrameWidth.safeTimes(sentFrameWidthCount).safePlus(
            other.sentFrameWidth.safeTimes(other.sentFrameWidthCount)
        )
            .safeDivide(sentFrameWidthCount + other.sentFrameWidthCount)
        // Sent width weight grows only by the other snapshot's count, so snapshots without a sent
        // width leave it unchanged.
        sentFrameWidthCount += other.sentFrameWidthCount

        sentFrameHeight = sentFrameHeight.safeTimes(sentFrameHeightCount).safePlus(
            other.sentFrameHeight.safeTimes(other.sentFrameHeightCount)
        )
            .safeDivide(sentFrameHeightCount + other.sentFrameHeightCount)
        // Sent height weight follows the same rule as the sent width.
        sentFrameHeightCount += other.sentFrameHeightCount

        videoSourceWidth = videoSourceWidth.safeTimes(videoSourceWidthCount).safePlus(
            other.videoSourceWidth.safeTimes(other.videoSourceWidthCount)
        )
            .safeDivide(videoSourceWidthCount + other.videoSourceWidthCount)
        // Source width weight is raised after the average, as with the track sizes.
        videoSourceWidthCount += other.videoSourceWidthCount

        videoSourceHeight = videoSourceHeight.safeTimes(videoSourceHeightCount).safePlus(
            other.videoSourceHeight.safeTimes(other.videoSourceHeightCount)
        )
            .safeDivide(videoSourceHeightCount + other.videoSourceHeightCount)
        // Source height weight is raised after the average, as with the track sizes.
        videoSourceHeightCount += other.videoSourceHeightCount

        videoSourceFramesPerSecond =
            videoSourceFramesPerSecond.safeTimes(videoSourceFramesPerSecondCount).safePlus(
                other.videoSourceFramesPerSecond.safeTimes(other.videoSourceFramesPerSecondCount)
            )
                .safeDivide(videoSourceFramesPerSecondCount + other.videoSourceFramesPerSecondCount)
        // Frame rate weight is raised after the frame rate average that used the old weights.
        videoSourceFramesPerSecondCount += other.videoSourceFramesPerSecondCount

        // Averages rtt by sample count, e.g. 40 over 3 samples and 80 over 1 give (40*3 + 80*1) /
        // (3 + 1) = 50.
        rtt = rtt.safeTimes(rttCount).safePlus(other.rtt.safeTimes(other.rttCount))
            .safeDivide(rttCount + other.rttCount)
        // Raised last so the average above divides by the counts from before this update.
        rttCount += other.rttCount
    }
}
