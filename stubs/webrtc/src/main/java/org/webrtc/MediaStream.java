// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

/** Never created by the stand-in; the type exists for PeerConnection.Observer. */
public class MediaStream {
    public final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
