/*
 * Finds the device's cameras through WebRTC's Camera2 or Camera1 enumerator and builds capturers
 * for them. The constructor fills the device list once, dropping cameras whose stream
 * configuration is missing. Callers then create a capturer, either by front or back preference or
 * for the current device, and can later switch that capturer to another listed camera. The current
 * device, the capturer and the camera state are shared between these calls and WebRTC's callbacks.
 * An atomic flag turns away a switch while another is still in progress.
 */
package com.sendbird.calls.internal.pc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.text.TextUtils
import android.util.AndroidException
import com.sendbird.calls.SendBirdError
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.VideoDevice
import com.sendbird.calls.internal.util.Logger
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoCapturer

internal class CameraManager(private val context: Context) {
    /**
     * Moves to OPENED when WebRTC reports the camera opening and to CLOSED on close. DISCONNECTED
     * is never overwritten by a later close, and nothing here returns the state to IDLE.
     */
    enum class CameraState {
        IDLE, OPENED, DISCONNECTED, CLOSED
    }

    /**
     * Set only on API 21 and later. When it is null, getCameraCharacteristics returns null for
     * every device.
     */
    private var camera2Manager: android.hardware.camera2.CameraManager? = null
    /**
     * Assigned by updateVideoDevices, which runs from init, so it is set before any public method
     * can use it.
     */
    private lateinit var cameraEnumerator: CameraEnumerator
    /**
     * Holds only the cameras that passed canCauseCrash; videoDevices hands out a copy of it.
     */
    private val _videoDevices = Collections.synchronizedList(mutableListOf<VideoDevice>())
    private var cameraVideoCapturer: CameraVideoCapturer? = null

    /**
     * Set just before a switch starts and cleared by whichever switch callback arrives.
     */
    private val isSwitchingCamera = AtomicBoolean(false)
    private var cameraDisconnectedListener: (() -> Unit)? = null

    /**
     * Changes when a capturer is created and when a switch finishes, but not when a switch is only
     * requested.
     */
    var currentVideoDevice: VideoDevice? = null
        private set

    /**
     * Gives false, not null, when no device has been chosen, because the null position does not
     * equal FRONT.
     */
    val isFrontCamera: Boolean? get() = currentVideoDevice?.position == VideoDevice.Position.FRONT

    val videoDevices: List<VideoDevice> get() = _videoDevices.toList()

    var cameraState: CameraState = CameraState.IDLE
        private set

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2Manager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        }
        updateVideoDevices()
    }

    fun createVideoCapturerWithCurrentDevice(context: Context): VideoCapturer? {
        Logger.v("[CameraManager] createVideoCapturerWithCurrentDevice(context: $context)")
        // Returns null until some capturer has been created, since only that sets the current
        // device.
        return currentVideoDevice?.let { createVideoCapturer(context, it) }
    }

    fun createVideoCapturer(context: Context, useFrontCamera: Boolean): VideoCapturer? {
        Logger.v("[CameraManager] createVideoCapturer(context: $context, useFrontCamera: $useFrontCamera)")

        if (_videoDevices.size == 0) {
            Logger.v("[CameraManager] createVideoCapturer() videoDevices is empty.")
            return null
        }

        // Takes the first camera facing the wanted way. For example, with [BACK, UNSPECIFIED] and
        // useFrontCamera true, no FRONT camera matches, so the BACK camera at index 0 is used.
        for (videoDevice in _videoDevices) {
            if (useFrontCamera && videoDevice.position == VideoDevice.Position.FRONT) {
                return createVideoCapturer(context, videoDevice)
            } else if (!useFrontCamera && videoDevice.position == VideoDevice.Position.BACK) {
                return createVideoCapturer(context, videoDevice)
            }
        }
        return createVideoCapturer(context, _videoDevices[0])
    }

    private fun createVideoCapturer(context: Context, videoDevice: VideoDevice): VideoCapturer? {
        Logger.v("[CameraManager] createVideoCapturer")
        // Runtime permissions apply only from Android M, so no check is made on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.v("[CameraManager] CAMERA permission not granted.")
            return null
        }

        // These callbacks are what drive cameraState, and a disconnect also notifies the listener
        // registered with setCameraDisconnectedListener.
        val cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(errorDescription: String) {
                Logger.v("[CameraManager] onCameraError(errorDescription: $errorDescription)")
            }

            override fun onCameraDisconnected() {
                Logger.v("[CameraManager] onCameraDisconnected()")
                cameraState = CameraState.DISCONNECTED
                cameraDisconnectedListener?.invoke()
            }

            override fun onCameraFreezed(errorDescription: String) {
                Logger.v("[CameraManager] onCameraFreeze(errorDescription: $errorDescription)")
            }

            override fun onCameraOpening(cameraName: String) {
                Logger.v("[CameraManager] onCameraOpening(cameraName: $cameraName)")
                cameraState = CameraState.OPENED
            }

            override fun onFirstFrameAvailable() {
                Logger.v("[CameraManager] onFirstFrameAvailable()")
            }

            override fun onCameraClosed() {
                Logger.v("[CameraManager] onCameraClosed()")
                // A close that follows a disconnect keeps the state at DISCONNECTED, so that cause
                // is not lost.
                if (cameraState != CameraState.DISCONNECTED) {
                    cameraState = CameraState.CLOSED
                }
            }
        }
        // Records the device before the capturer exists, so it stays set even if createCapturer
        // returns null.
        currentVideoDevice = videoDevice
        cameraVideoCapturer = cameraEnumerator.createCapturer(videoDevice.deviceName, cameraEventsHandler)
        return cameraVideoCapturer
    }

    fun invalidateCapturer() {
        // After this, every switchCamera call fails with ERR_CAMERA_SWITCH until a new capturer is
        // created.
        cameraVideoCapturer = null
    }

    fun switchCamera(handler: ((SendBirdException?) -> Unit)?) {
        val deviceCount = _videoDevices.size
        var nextDevice: VideoDevice? = null
        if (deviceCount > 0) {
            // indexOf gives -1 when there is no current device. With three devices the loop then
            // tries indices 0, 1 and 2, while from index 1 it tries 2, 0 and finally 1.
            val indexOfCurrentDevice = _videoDevices.indexOf(currentVideoDevice)
            var deviceIsFound = false
            // Start from the next device and skip devices that can cause a crash, until it returns to itself as the last one.
            for (i in 1..deviceCount) {
                nextDevice = _videoDevices[(indexOfCurrentDevice + i) % deviceCount]
                if (!canCauseCrash(nextDevice)) {
                    deviceIsFound = true
                    break
                }
            }
            // If every candidate is rejected, the null device makes the other overload report
            // ERR_CAMERA_SWITCH.
            if (!deviceIsFound) {
                nextDevice = null
            }
        }
        switchCamera(nextDevice, handler)
    }

    fun switchCamera(device: VideoDevice?, handler: ((SendBirdException?) -> Unit)?) {
        Logger.v("[CameraManager] switchCamera. device => $device")
        // Missing input is checked before the busy flag, so a call without a capturer gets
        // ERR_CAMERA_SWITCH even while a switch is running. The device does not have to be in the
        // list.
        if (cameraVideoCapturer == null || device == null || _videoDevices.size == 0) {
            handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
            return
        }

        if (isSwitchingCamera.get()) {
            handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.CAMERA_ALREADY_SWITCHING))
            return
        }

        val switchCameraHandler = object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The current device moves only once the switch has succeeded; after an error it
                // stays at the old camera.
                currentVideoDevice = device
                Logger.v("[CameraManager] onCameraSwitchDone. currentDevice => $currentVideoDevice")
                isSwitchingCamera.set(false)
                handler?.invoke(null)
            }

            override fun onCameraSwitchError(errorDescription: String) {
                Logger.e("[CameraManager] onCameraSwitchError() => $errorDescription")
                isSwitchingCamera.set(false)
                handler?.invoke(SendBirdException.getSendBirdException(SendBirdError.ERR_CAMERA_SWITCH))
            }
        }

        isSwitchingCamera.set(true)
        cameraVideoCapturer?.switchCamera(switchCameraHandler, device.deviceName)
    }

    fun setCameraDisconnectedListener(listener: (() -> Unit)) {
        cameraDisconnectedListener = listener
    }

    private fun updateVideoDevices() {
        Logger.v("[CameraManager] updateVideoDevices()")
        _videoDevices.clear()
        // The enumerator is rebuilt on each call, choosing Camera2 when it is supported and
        // Camera1 otherwise.
        cameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(true)
        }
        for (deviceName in cameraEnumerator.deviceNames) {
            // A camera reported as back-facing counts as BACK even if it is also front-facing. A
            // camera that is neither gets UNSPECIFIED.
            val position = if (cameraEnumerator.isBackFacing(deviceName)) {
                VideoDevice.Position.BACK
            } else if (cameraEnumerator.isFrontFacing(deviceName)) {
                VideoDevice.Position.FRONT
            } else {
                VideoDevice.Position.UNSPECIFIED
            }
            val videoDevice = VideoDevice.createVideoDevice(deviceName, position, getCameraCharacteristics(deviceName))
            if (!canCauseCrash(videoDevice)) {
                _videoDevices.add(videoDevice)
            }
        }
    }

    private fun getCameraCharacteristics(deviceName: String): CameraCharacteristics? {
        if (camera2Manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Errors are swallowed, and the null result makes canCauseCrash treat the device as
            // usable.
            try {
                return camera2Manager?.getCameraCharacteristics(deviceName)
            } catch (exception: AndroidException) {
            } catch (exception: IllegalArgumentException) {
            }
        }
        return null
    }

    private fun getVideoDevice(deviceName: String): VideoDevice? {
        // Compares names with TextUtils.equals and returns the first match, or null when none
        // matches.
        for (videoDevice in _videoDevices) {
            if (TextUtils.equals(videoDevice.deviceName, deviceName)) {
                return videoDevice
            }
        }
        return null
    }

    private fun canCauseCrash(videoDevice: VideoDevice?): Boolean {
        // Without characteristics the device is accepted, because there is nothing to judge.
        val characteristics = videoDevice?.cameraCharacteristics ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A missing stream configuration map rejects the device, as does a null list of
            // SurfaceTexture output sizes below.
            val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return true
            val nativeSizes = streamMap.getOutputSizes(SurfaceTexture::class.java)
            return nativeSizes == null
        }
        return false
    }
}
