/*
 * Collects WebRTC stats reports for a direct call and turns each accepted report into common,
 * audio and, for video calls, video stats. These stats update the newest call summary and fill a
 * buffer of samples. The first report that has transport info and a known callId triggers a
 * one-time connected request. Once enough reports have arrived, the buffer is merged into one
 * stats log request and cleared. Summaries are added by createNewSummary, and most setters touch
 * only the last one, so they do nothing before any summary exists; flush folds all summaries into
 * one and clears them.
 */
package com.sendbird.calls.internal.directcall

import android.content.Context
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.StatsLogRequest
import com.sendbird.calls.internal.command.directcall.CallSummaryRequest
import com.sendbird.calls.internal.command.directcall.ConnectedRequest
import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsManager(
    val context: Context,
    private val commandSender: CommandSender,
    private val statsMeasureInterval: Int,
    private val statsSendingInterval: Int
) : RTCStatsCollectorCallback {
    var callId: String? = null
        set(value) {
            // Keeps the newest summary's callId in step with this property, so a summary created
            // before the id was known still gets it.
            callSummaries.lastOrNull()?.callId = value
            field = value
        }
    var isVideoCall: Boolean? = null
    var callerId: String? = null
    var calleeId: String? = null
    var role: DirectCallUserRole? = null
    var previousAudioStat: AudioStat? = null
    var previousVideoStat: VideoStat? = null
    var isReconnected = false

    private var isConnectionSent = false

    private var statsCounter = 0

    private val audioStats = mutableListOf<AudioStat>()
    private val videoStats = mutableListOf<VideoStat>()
    private val callSummaries = mutableListOf<CallSummary>()

    private var dialTime = 0L
    private var callSetupStartedTime = 0L

    private var previousTimestamp = 0.0

    @Synchronized
    fun setUserRole(role: DirectCallUserRole) {
        callSummaries.lastOrNull()?.userRole = role
    }

    @Synchronized
    fun setDialTime() {
        dialTime = System.currentTimeMillis()
    }

    @Synchronized
    fun setPostDialDelay() {
        // Without a prior setDialTime there is no start point, so no post-dial delay is recorded.
        if (dialTime == 0L) return
        callSummaries.lastOrNull()?.pdd = System.currentTimeMillis() - dialTime
    }

    @Synchronized
    fun setCallSetupStartedTime() {
        callSetupStartedTime = System.currentTimeMillis()
    }

    @Synchronized
    fun setCallSetupFinishedTime() {
        callSummaries.lastOrNull()?.setupTime = System.currentTimeMillis() - callSetupStartedTime
    }

    @Synchronized
    fun createNewSummary() {
        // Clears the previous samples so the first report for the new summary is built without a
        // previous sample, not against the last segment's totals.
        previousAudioStat = null
        previousVideoStat = null
        callSummaries.add(CallSummary())
    }

    @Synchronized
    fun increaseReconnectionCount() {
        callSummaries.lastOrNull()?.let { it.reconnectionCount = it.reconnectionCount + 1 }
    }

    @Synchronized
    fun flush(shouldSendToServer: Boolean) {
        // Folds every summary into a fresh one via append, so the server gets a single summary;
        // the list is cleared whether or not it was sent.
        val callSummary = CallSummary()
        callSummaries.forEach {
            callSummary.append(it)
        }
        if (shouldSendToServer) {
            commandSender.send(request = CallSummaryRequest(callSummary = callSummary))
        }

        callSummaries.clear()
    }

    @Synchronized
    override fun onStatsDelivered(report: RTCStatsReport?) {
        val timestamp = report?.timestampUs ?: 0.0
        // Drops reports older than the last accepted one; a null report counts as timestamp 0.0,
        // and it ends at the statsMap check anyway.
        if (previousTimestamp > timestamp) return
        previousTimestamp = timestamp

        val statsMap = report?.statsMap ?: return
        statsCounter++

        val commonStat = CommonStat(context, statsMap, callId, isVideoCall, callerId, calleeId, role)
        val audioStat = AudioStat(statsMap, previousAudioStat)
        // Video stats are built only when isVideoCall is exactly true; null is treated like an
        // audio-only call.
        val videoStat = if (isVideoCall == true) VideoStat(statsMap, previousVideoStat) else null

        // This private flag is set only below, so the connected request goes out at most once per
        // instance, on the first report where both transport info and callId exist; until then
        // every report retries.
        if (!isConnectionSent) {
            commonStat.transportInfo?.let { transportInfo ->
                callId?.let { callId ->
                    commandSender.send(
                        request = ConnectedRequest(callId = callId, iceConnection = transportInfo.toIceConnection(),
                            isReconnection = isReconnected)
                    )
                    isConnectionSent = true
                }
            }
        }

        // Kept for the next report, whose stats turn cumulative counters into per-report deltas
        // against these.
        previousAudioStat = audioStat
        previousVideoStat = videoStat

        callSummaries.lastOrNull()?.update(commonStat, audioStat, videoStat)

        audioStats.add(audioStat)
        videoStat?.let { videoStats.add(it) }

        // With a measure interval of 5 and a sending interval of 15, the third accepted report
        // gives 15 >= 15, sends the log and resets the counter.
        if (statsMeasureInterval * statsCounter >= statsSendingInterval) {
            statsCounter = 0

            // Empty seeds that the buffered samples are merged into; for audio, merging keeps the
            // largest totals, sums deltas and weights jitter and rtt by sample count.
            val statAudioStat = AudioStat(emptyMap(), null)
            val statVideoStat = VideoStat(emptyMap(), null)

            audioStats.forEach { statAudioStat.merge(it) }
            videoStats.forEach { statVideoStat.merge(it) }

            // The log carries only the latest commonStat; video is left out when the call is known
            // not to be video or no video samples were buffered.
            commandSender.send(
                request = StatsLogRequest(
                    commonStat = commonStat,
                    audioStat = statAudioStat,
                    videoStat = if (isVideoCall == false || videoStats.isEmpty()) null else statVideoStat
                )
            )

            audioStats.clear()
            videoStats.clear()
        }
    }
}
