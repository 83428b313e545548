// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.Map;

/**
 * Unlike the real class, there is no getType or getId here.
 */
public class RTCStats {
    private final double timestampUs;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
