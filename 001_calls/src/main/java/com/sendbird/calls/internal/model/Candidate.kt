package com.sendbird.calls.internal.model

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

/**
 * An ICE candidate as signalled between the two sides of a direct call.
 */
internal class Candidate(
    @SerializedName("sdp_mid") val sdpMid: String? = null,
    @SerializedName("sdp_m_line_index") val sdpMLineIndex: Int = 0,
    @SerializedName("sdp") val sdp: String? = null
)
