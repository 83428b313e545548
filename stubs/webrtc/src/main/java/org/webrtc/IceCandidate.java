// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl = "";

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        // WebRTC's toString also appends serverUrl and adapter type.
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
