/*
 * Extracts call metrics from a WebRTC stats report, a map from stats id to RTCStats, by matching
 * ids on type prefixes and following id references between entries. Two helpers read device state
 * through Android system services instead, and getMos turns jitter, latency and loss into a
 * quality score.
 */
package com.sendbird.calls.internal.model

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import org.webrtc.RTCStats

/**
 * These are stats-id prefixes matched with startsWith; getCodec picks the inbound audio or inbound
 * video prefix by call type.
 */
private const val INBOUND_AUDIO = "RTCInboundRTPAudioStream"
private const val OUTBOUND_AUDIO = "RTCOutboundRTPAudioStream"
private const val REMOTE_INBOUND_AUDIO = "RTCRemoteInboundRtpAudioStream"

private const val INBOUND_VIDEO = "RTCInboundRTPVideoStream"
private const val RECEIVER_VIDEO = "RTCMediaStreamTrack_receiver"
private const val SENDER_VIDEO = "RTCMediaStreamTrack_sender"
private const val VIDEO_SOURCE = "RTCVideoSource"
private const val OUTBOUND_VIDEO = "RTCOutboundRTPVideoStream"
private const val REMOTE_INBOUND_VIDEO = "RTCRemoteInboundRtpVideoStream"

internal fun Map<String, RTCStats>.getTimestamp(): Double {
    val key = keys.firstOrNull { it.startsWith("RTCRemoteInbound") } ?: return 0.0
    return this[key]?.timestampUs ?: 0.0
}

internal fun Map<String, RTCStats>.getTransportInfo(): TransportInfo? {
    // Follows the chain transport, then selectedCandidatePairId, then the candidate pair, then
    // localCandidateId, then the local candidate. The first transport whose chain fully resolves
    // supplies the result, a broken link skips to the next transport, and null means no chain
    // resolved.
    filter {
        it.key.startsWith("RTCTransport") && it.value.members.containsKey("selectedCandidatePairId")
    }.forEach { (_, transport) ->
        val candidatePairId = transport.members["selectedCandidatePairId"] as? String
        val candidatePair = candidatePairId?.let { this[it] }
        val localCandidateId = candidatePair?.members?.get("localCandidateId") as? String
        val localCandidate = localCandidateId?.let { this[it] } ?: return@forEach
        return TransportInfo(
            networkType = localCandidate.members["networkType"] as? String,
            ip = localCandidate.members["ip"] as? String,
            port = localCandidate.members["port"] as? Int,
            protocol = localCandidate.members["protocol"] as? String,
            relayProtocol = localCandidate.members["relayProtocol"] as? String,
            candidateType = localCandidate.members["candidateType"] as? String
        )
    }
    return null
}

internal fun getNetworkOperator(context: Context): String {
    return context.getSystemService(Context.TELEPHONY_SERVICE).let {
        (it as? TelephonyManager)?.networkOperatorName ?: ""
    }
}

internal fun getWifiLevel(context: Context): Int {
    @Suppress("DEPRECATION")
    val connectionInfo =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
    return WifiManager.calculateSignalLevel(connectionInfo.rssi, 5)
}

internal fun Map<String, RTCStats>.getCodec(isVideoCall: Boolean): String? {
    val kind = if (isVideoCall) INBOUND_VIDEO else INBOUND_AUDIO
    val inbound = entries.firstOrNull { it.key.startsWith(kind) }?.value ?: return null

    // The codec entry is looked up by the id that the inbound stream points to, and its mimeType
    // is returned.
    val codecId = inbound.members?.get("codecId") as? String ?: return null
    return this[codecId]?.members?.get("mimeType") as? String
}

internal fun <T> Map<String, RTCStats>.getMember(
    key: String,
    memberId: String,
    kind: String? = null
): T? {
    return try {
        // Takes the first entry whose id has the prefix and, when kind is given, whose "kind"
        // member matches; any exception yields null.
        entries.firstOrNull {
            it.key.startsWith(key) && (kind == null || it.value.members["kind"] == kind)
        }?.value?.members?.get(memberId) as T?
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Estimates a mean opinion score from jitter, latency and packet loss rate.
 */
internal fun getMos(jitter: Int, latency: Int, packetsLostRate: Double): Double {
    if (jitter < 0 || latency < 0 || packetsLostRate.isNaN()) return 0.0
    // For example, jitter 10, latency 50 and no loss give 80, so r = 93.2 - 80/40 = 91.2 and the
    // score is about 1 + 3.19 + 0.18 = 4.37.
    val actualLatency = latency + 2 * jitter + 10.0
    var r = if (actualLatency < 160) {
        93.2 - (actualLatency / 40)
    } else {
        // Beyond 160 the penalty per unit is 1/10 instead of 1/40, and both branches give 89.2 at
        // exactly 160.
        93.2 - ((actualLatency - 120) / 10)
    }
    r -= 2.5 * packetsLostRate
    return when {
        r < 0 -> 1.0
        r >= 100 -> 4.5
        else -> 1 + (0.035 * r) + (7E-6 * r * (r - 60) * (100 - r))
    }
}
