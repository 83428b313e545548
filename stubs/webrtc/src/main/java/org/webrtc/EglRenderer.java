// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
