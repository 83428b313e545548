/*
 * Posts one stats report with common, audio and optional video sections, each built by that stat
 * object's toJson. The payload is rebuilt on every read, so it reflects the stat objects at the
 * moment of serialization. A session token is required.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.AudioStat
import com.sendbird.calls.internal.model.CommonStat
import com.sendbird.calls.internal.model.VideoStat
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject

/**
 * Sent without a handler; the video section is left out for audio calls.
 */
internal class StatsLogRequest(
    private val commonStat: CommonStat,
    private val audioStat: AudioStat,
    private val videoStat: VideoStat?
) : ApiRequest {
    override val url: String
        get() = "/v1/sdk/call_stats"
    override val method: ApiRequest.HttpRequestMethod = ApiRequest.HttpRequestMethod.POST
    override val isSessionTokenRequired: Boolean = true
    override val payload: String
        get() = JsonObject().apply {
            add("common", commonStat.toJson())
            add("audio", audioStat.toJson())
            addNullable("video", videoStat?.toJson())
        }.let { CommandFactory.gson.toJson(it) }
}
