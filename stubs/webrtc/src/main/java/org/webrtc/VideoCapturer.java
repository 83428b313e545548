// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Context;

/**
 * No changeCaptureFormat here, unlike the real interface.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
