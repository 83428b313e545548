// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.view.Surface;

/** No EGL behind it: contexts are plain tokens and the drawing calls do nothing. */
public class EglBase {
    public static final int[] CONFIG_RECORDABLE = {EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};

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

    /**
     * configAttributes is ignored, and a shared context is reused as the same token instead of
     * making a new context that shares with it, as WebRTC does.
     */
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
