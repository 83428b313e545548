// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Delivers solid-colour frames like the camera; no projection is started. */
public class ScreenCapturerAndroid extends FrameCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;

    /**
     * The intent and callback are only stored; the callback is never called here.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(160, 100, 160);
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    boolean open() {
        return true;
    }

    @Override
    void close() {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
