// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.graphics.Matrix;

/** Draws nothing: there is no GL surface behind the stand-in. */
public class VideoFrameDrawer {
    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void release() {
    }
}
