// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final double timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(double timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    /** Keys are the stat ids. */
    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
