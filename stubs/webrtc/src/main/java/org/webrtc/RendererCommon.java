// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class RendererCommon {
    /**
     * Empty here, unlike the real interface with its draw methods.
     */
    public interface GlDrawer {
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
