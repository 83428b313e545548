// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

/** Holds no GL resources, so release has nothing to free. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
    public void release() {
    }
}
