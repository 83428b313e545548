/*
 * Describes a camera by name and facing, and keeps its camera2 characteristics internal and
 * possibly null. @JvmSynthetic on the factory hides it from Java source, and toString leaves the
 * characteristics out.
 */
package com.sendbird.calls

import android.hardware.camera2.CameraCharacteristics

/**
 * A camera. Instances come from the library only.
 */
class VideoDevice private constructor(
    val deviceName: String,
    val position: Position,
    internal val cameraCharacteristics: CameraCharacteristics?
) {
    enum class Position { FRONT, BACK, UNSPECIFIED }

    override fun toString(): String = "VideoDevice(deviceName=$deviceName, position=$position)"

    companion object {
        @JvmSynthetic
        internal fun createVideoDevice(
            deviceName: String,
            position: Position,
            cameraCharacteristics: CameraCharacteristics?
        ): VideoDevice = VideoDevice(deviceName, position, cameraCharacteristics)
    }
}
