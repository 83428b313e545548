/*
 * Gathers a call's identity, timing and network fields together with its audio and video stats,
 * and renders them as JSON. Stats reports enter through update, later summaries are folded in
 * through append, and toJson reads the current state. Callers therefore finish updating or
 * appending before serializing.
 */
package com.sendbird.calls.internal.directcall

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Summary of one session of a call (update merges its stats reports), or of the whole call
 * (append joins sessions end to end).
 */
internal class CallSummary {
    var callId: String? = null
    var userRole: DirectCallUserRole? = null
    var pdd: Long? = null
    var setupTime: Long = 0L
    var reconnectionCount: Int = 0

    private var networkType: String? = null
    private var relayProtocol: String? = null
    private var audioStat: AudioStat? = null
    private var videoStat: VideoStat? = null

    /**
     * An empty network type or relay protocol keeps the earlier value. Audio stats always merge,
     * while video merges only when a video stat is given; each starts from an empty stat the first
     * time.
     */
    fun update(commonStat: CommonStat, audioStat: AudioStat, videoStat: VideoStat?) {
        if (commonStat.networkType.isNotEmpty()) networkType = commonStat.networkType
        commonStat.transportInfo?.relayProtocol?.takeIf { it.isNotEmpty() }?.let { relayProtocol = it }
        this.audioStat = (this.audioStat ?: AudioStat(emptyMap(), null)).apply { merge(audioStat) }
        videoStat?.let { this.videoStat = (this.videoStat ?: VideoStat(emptyMap(), null)).apply { merge(it) } }
    }

    /**
     * The id, role and pdd keep the first non-null value, and setupTime keeps the first non-zero
     * one, while network type and relay protocol take the newer non-null value. Reconnection
     * counts add up; for example, 1 and 2 give 3.
     */
    fun append(other: CallSummary) {
        callId = callId ?: other.callId
        userRole = userRole ?: other.userRole
        pdd = pdd ?: other.pdd
        if (setupTime == 0L) setupTime = other.setupTime
        reconnectionCount += other.reconnectionCount
        networkType = other.networkType ?: networkType
        relayProtocol = other.relayProtocol ?: relayProtocol
        other.audioStat?.let { audioStat = (audioStat ?: AudioStat(emptyMap(), null)).apply { append(it) } }
        other.videoStat?.let { videoStat = (videoStat ?: VideoStat(emptyMap(), null)).apply { append(it) } }
    }

    /**
     * setup_time and reconnection_count are non-null types, so they always receive a value; the
     * other keys may be passed null.
     */
    fun toJson(): JsonObject {
        return JsonObject().apply {
            addNullable("call_id", callId)
            addNullable("user_role", userRole?.toString())
            addNullable("pdd", pdd)
            addNullable("setup_time", setupTime)
            addNullable("reconnection_count", reconnectionCount)
            addNullable("network_type", networkType)
            addNullable("relay_protocol", relayProtocol)
            addNullable("audio", audioStat?.toJson())
            addNullable("video", videoStat?.toJson())
        }
    }
}
