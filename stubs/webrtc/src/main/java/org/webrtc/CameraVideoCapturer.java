// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Only the overload that takes a camera name exists here; WebRTC's interface also declares
     * switchCamera(switchEventsHandler) alone.
     */
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
