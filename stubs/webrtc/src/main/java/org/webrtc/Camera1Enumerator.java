// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.hardware.Camera;

/** Lists the cameras android.hardware.Camera reports, named "Camera <i>, Facing <front|back>, Orientation <deg>". */
public class Camera1Enumerator implements CameraEnumerator {
    /**
     * captureToTexture is ignored here; in WebRTC it selects whether frames come as textures or as
     * byte buffers.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    private static Camera.CameraInfo info(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    private static String name(int index) {
        Camera.CameraInfo info = info(index);
        return "Camera " + index + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
    }

    static int indexOf(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (name(i).equals(deviceName)) return i;
        }
        return -1;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = name(i);
        return names;
    }

    private static boolean facing(String deviceName, int facing) {
        int index = indexOf(deviceName);
        return index >= 0 && info(index).facing == facing;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The capturer returned opens the camera but delivers solid-colour frames, unlike WebRTC's
        // Camera1Capturer, which delivers the camera preview images.
        return new CameraCapturer(this, null, deviceName, eventsHandler);
    }
}
