// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
