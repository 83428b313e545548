/*
 * Keeps one static Callback, replaced on each setCallback call, with hooks that take a legacy
 * Camera or a Camera2 request builder.
 */
package org.webrtc;

import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;

public class CameraSessionHelper {
    static Callback callback;

    public static void setCallback(Callback callback) {
        CameraSessionHelper.callback = callback;
    }

    /**
     * Both hooks do nothing here, so a subclass can override either one alone.
     */
    public static class Callback {
        public void setCameraConfig(Camera camera) {

        }

        public void setCamera2Config(CaptureRequest.Builder captureRequestBuilder){

        }
    }
}
