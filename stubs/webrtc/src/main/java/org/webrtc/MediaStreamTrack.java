// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    /** True only when the flag changed. */
    public synchronized boolean setEnabled(boolean enable) {
        if (enabled == enable) return false;
        enabled = enable;
        return true;
    }
}
