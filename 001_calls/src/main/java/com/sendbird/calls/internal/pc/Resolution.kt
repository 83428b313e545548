/*
 * Video sizes, width then height in pixels, for setVideoResolution.
 */
package com.sendbird.calls.internal.pc

enum class Resolution(val width: Int, val height: Int) {
    RESOLUTION_720P(1280, 720),
    RESOLUTION_540P(960, 540),
    RESOLUTION_480P(640, 480),
    RESOLUTION_360P(640, 360)
}
