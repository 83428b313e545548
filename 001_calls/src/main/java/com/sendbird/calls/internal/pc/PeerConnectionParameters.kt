/*
 * Per-call media settings. videoCallEnabled together with a send_recv or send_only videoDirection
 * decides whether a camera is created, and videoCallEnabled alone makes the speakerphone the
 * default route.
 */
package com.sendbird.calls.internal.pc

internal data class PeerConnectionParameters(
    val videoCallEnabled: Boolean,
    val audioDirection: Direction = Direction.SEND_RECV,
    val videoDirection: Direction = Direction.SEND_RECV,
    val audioCodec: String? = null,
    val videoCodec: String? = "VP8",
    val videoFlexfecEnabled: Boolean = false,
    val disableWebRtcAGCAndHPF: Boolean = false,
    val videoCodecHwAcceleration: Boolean = true,
    val disableBuiltInAEC: Boolean = false,
    val disableBuiltInNS: Boolean = false,
    val noAudioProcessing: Boolean = false
)
