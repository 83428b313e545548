/*
 * Holds one audio sample read from a WebRTC stats map, or an aggregate of several samples. On
 * construction it reads the inbound, outbound and remote-inbound audio streams and converts jitter
 * and round-trip time to whole milliseconds. It also turns the cumulative lost and received counts
 * into deltas against the previous sample. merge and append fold another instance into this one
 * and differ only in how cumulative totals combine. Loss rate and mos are derived on demand when
 * read or serialized.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.internal.util.safeDivide
import com.sendbird.calls.internal.util.safeMax
import com.sendbird.calls.internal.util.safeMinus
import com.sendbird.calls.internal.util.safePlus
import com.sendbird.calls.internal.util.safeTimes
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.RTCStats
import java.math.BigInteger

internal class AudioStat(stats: Map<String, RTCStats>, previousAudioStat: AudioStat?) {
    private var codec: String? = stats.getCodec(false)
    /**
     * Jitter is reported in seconds and is scaled and truncated, so 0.0234 becomes 23; jitterCount
     * is 1 only when a value was present, so a sample without jitter carries no weight in later
     * averaging.
     */
    private var jitter: Int? = stats.getMember<Double>("RTCInboundRTPAudioStream", "jitter")?.let { (it * 1000).toInt() }; private var jitterCount = if (jitter == null) {
        0
    } else {
        1
    }
    /**
     * packetsLost is the change in the cumulative total since previousAudioStat; packetsReceived
     * on the next line is derived the same way.
     */
    private var totalPacketsLost: Int? = stats.getMember<Int>("RTCInboundRTPAudioStream", "packetsLost"); private var packetsLost: Int? = totalPacketsLost?.safeMinus( previousAudioStat?.totalPacketsLost )
    private var totalPacketsReceived: Long? = stats.getMember<Long>("RTCInboundRTPAudioStream", "packetsReceived"); private var packetsReceived: Long? = totalPacketsReceived?.safeMinus( previousAudioStat?.totalPacketsReceived )
    private var totalPacketsSent: Long? = stats.getMember<Long>("RTCOutboundRTPAudioStream", "packetsSent")
    /**
     * roundTripTime comes from the remote-inbound stream and is scaled to milliseconds like
     * jitter, with rttCount as its sample weight.
     */
    private var retransmittedPacketsSent: BigInteger? = stats.getMember<BigInteger>("RTCOutboundRTPAudioStream", "retransmittedPacketsSent"); private var rtt: Int? = stats.getMember<Double>("RTCRemoteInboundRtpAudioStream", "roundTripTime")?.let { (it * 1000).toInt() }; private var rttCount = if (rtt == null) {
        0
    } else {
        1
    }

    fun getCodec(): String? {
        return this.codec
    }

    fun setCodec(codec: String?) {
        this.codec = codec
    }

    fun getJitter(): Int? {
        return this.jitter
    }

    fun setJitter(jitter: Int?) {
        this.jitter = jitter
    }

    fun getJitterCount(): Int {
        return this.jitterCount
    }

    fun setJitterCount(jitterCount: Int) {
        this.jitterCount = jitterCount
    }

    fun getTotalPacketsLost(): Int? {
        return this.totalPacketsLost
    }

    fun setTotalPacketsLost(totalPacketsLost: Int?) {
        this.totalPacketsLost = totalPacketsLost
    }

    fun getPacketsLost(): Int? {
        return this.packetsLost
    }

    fun setPacketsLost(packetsLost: Int?) {
        this.packetsLost = packetsLost
    }

    fun getTotalPacketsReceived(): Long? {
        return this.totalPacketsReceived
    }

    fun setTotalPacketsReceived(totalPacketsReceived: Long?) {
        this.totalPacketsReceived = totalPacketsReceived
    }

    fun getPacketsReceived(): Long? {
        return this.packetsReceived
    }

    fun setPacketsReceived(packetsReceived: Long?) {
        this.packetsReceived = packetsReceived
    }

    fun getTotalPacketsSent(): Long? {
        return this.totalPacketsSent
    }

    fun setTotalPacketsSent(totalPacketsSent: Long?) {
        this.totalPacketsSent = totalPacketsSent
    }

    fun getRetransmittedPacketsSent(): BigInteger? {
        return this.retransmittedPacketsSent
    }

    fun setRetransmittedPacketsSent(retransmittedPacketsSent: BigInteger?) {
        this.retransmittedPacketsSent = retransmittedPacketsSent
    }

    fun getRtt(): Int? {
        return this.rtt
    }

    fun setRtt(rtt: Int?) {
        this.rtt = rtt
    }

    fun getRttCount(): Int {
        return this.rttCount
    }

    fun setRttCount(rttCount: Int) {
        this.rttCount = rttCount
    }

    /**
     * Percentage lost within the delta window: 5 lost and 95 received gives 5.0. Missing or
     * negative deltas give null, and 0 lost of 0 received divides 0 by 0, whose NaN is reported as
     * 0.0.
     */
    fun getPacketsLostRate(): Double? {
        val packetsLost = this.packetsLost ?: return null
        val packetsReceived = this.packetsReceived ?: return null
        if (packetsLost < 0 || packetsReceived < 0) return null
        return (packetsLost.toDouble() / (packetsLost + packetsReceived) * 100).let { rate ->
            if (rate.isNaN()) 0.0 else rate }
    }

    fun getMos(): Double? {
        val jitter = this.jitter ?: return null
        val rtt = this.rtt ?: return null
        val packetsLostRate = this.getPacketsLostRate() ?: return null
        // Passes half the round-trip time to the top-level getMos, so an rtt of 120 becomes 60,
        // along with jitter and the loss rate; any missing input yields null.
        return getMos(jitter, rtt / 2, packetsLostRate)
    }

    /**
     * Loss rate and mos are computed from the current fields at serialization time rather than
     * stored.
     */
    internal fun toJson(): JsonObject {
        val json = JsonObject()
        json.addNullable("codec", codec)
        json.addNullable("jitter", jitter)
        json.addNullable("total_packets_lost", totalPacketsLost)
        json.addNullable("packets_lost", packetsLost)
        json.addNullable("total_packets_received", totalPacketsReceived)
        json.addNullable("packets_received", packetsReceived)
        json.addNullable("total_packets_sent", totalPacketsSent)
        json.addNullable("retransmitted_packets_sent", retransmittedPacketsSent)
        json.addNullable("rtt", rtt)
        json.addNullable("packets_lost_rate", getPacketsLostRate())
        json.addNullable("mos", getMos())
        return json
    }

    internal fun append(other: AudioStat) {
        update(isMerge = false, other = other)
    }

    internal fun merge(other: AudioStat) {
        update(isMerge = true, other = other)
    }

    /**
     * merge keeps the larger of each cumulative total, while append adds them; per-sample deltas
     * are summed in both modes, and other's codec replaces this one only when other has a codec.
     */
    private fun update(isMerge: Boolean, other: AudioStat) {
        codec = other.codec ?: codec
        totalPacketsLost = if (isMerge) totalPacketsLost.safeMax(other.totalPacketsLost) else totalPacketsLost.safePlus(other.totalPacketsLost)
        totalPacketsReceived = if (isMerge) totalPacketsReceived.safeMax(other.totalPacketsReceived) else totalPacketsReceived.safePlus(other.totalPacketsReceived)
        totalPacketsSent = if (isMerge) totalPacketsSent.safeMax(other.totalPacketsSent) else totalPacketsSent.safePlus(other.totalPacketsSent)
        retransmittedPacketsSent = if (isMerge) retransmittedPacketsSent.safeMax(other.retransmittedPacketsSent) else retransmittedPacketsSent.safePlus(other.retransmittedPacketsSent)
        packetsLost = packetsLost.safePlus(other.packetsLost)
        packetsReceived = packetsReceived.safePlus(other.packetsReceived)

        // Weighted average over the number of samples on each side
        jitter = jitter.safeTimes(jitterCount).safePlus(other.jitter.safeTimes(other.jitterCount)).safeDivide(jitterCount + other.jitterCount)
        // Counts are added only after averaging, because the average weights each side by its old
        // count: jitter 20 over 2 samples and 30 over 1 gives 70 divided by 3, then jitterCount
        // becomes 3.
        jitterCount += other.jitterCount
        // Round-trip time is averaged the same way, weighted by rttCount.
        rtt = rtt.safeTimes(rttCount).safePlus(other.rtt.safeTimes(other.rttCount)).safeDivide(rttCount + other.rttCount)
        rttCount += other.rttCount
    }
}
