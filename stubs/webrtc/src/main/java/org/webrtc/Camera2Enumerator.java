// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras android.hardware.camera2.CameraManager reports, by camera id. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** True when the service lists a camera and none of them is LEGACY. */
    public static boolean isSupported(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
            // With no camera listed this gives false, whereas WebRTC's isSupported gives true when
            // no listed camera is LEGACY, including when there are none.
            return ids.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    private boolean facing(String deviceName, int facing) {
        try {
            Integer lensFacing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return lensFacing != null && lensFacing == facing;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName, CameraCharacteristics.LENS_FACING_FRONT);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName, CameraCharacteristics.LENS_FACING_BACK);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The capturer returned opens the device but delivers solid-colour frames, unlike WebRTC's
        // Camera2Capturer, which streams the camera's images.
        return new CameraCapturer(this, manager, deviceName, eventsHandler);
    }
}
