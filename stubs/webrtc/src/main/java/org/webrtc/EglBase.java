// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.view.Surface;

/** No EGL behind it: contexts are plain tokens and the drawing calls do nothing. */
public class EglBase {
    public static final int[] CONFIG_RECORDABLE = {0x3142, 1, 0x3038};

    public static class Context {
        private Context() {
        }
    }

    private final Context context;

    private EglBase(Context context) {
        this.context = context;
    }

    public static EglBase create() {
        return new EglBase(new Context());
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext != null ? sharedContext : new Context());
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
