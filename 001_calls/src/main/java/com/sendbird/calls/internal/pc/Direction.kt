/*
 * Media direction of a transceiver as written in JSON, with a mapping to WebRTC's
 * RtpTransceiverDirection in which NONE becomes INACTIVE. PeerConnectionClient treats SEND_RECV
 * and SEND_ONLY video as sending.
 */
package com.sendbird.calls.internal.pc

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import org.webrtc.RtpTransceiver.RtpTransceiverDirection

internal enum class Direction {
    @SerializedName("send_recv")
    SEND_RECV,

    @SerializedName("send_only")
    SEND_ONLY,

    @SerializedName("recv_only")
    RECV_ONLY,

    @SerializedName("none")
    NONE;

    fun toRtpTransceiverDirection(): RtpTransceiverDirection = when (this) {
        SEND_RECV -> RtpTransceiverDirection.SEND_RECV
        SEND_ONLY -> RtpTransceiverDirection.SEND_ONLY
        RECV_ONLY -> RtpTransceiverDirection.RECV_ONLY
        NONE -> RtpTransceiverDirection.INACTIVE
    }
}
