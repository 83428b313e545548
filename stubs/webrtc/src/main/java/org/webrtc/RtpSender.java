// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    RtpTransceiver transceiver;
    private volatile MediaStreamTrack track;
    volatile List<String> streams = new ArrayList<>();
    private RtpParameters parameters = new RtpParameters();
    private final VideoSink tap;

    RtpSender(PeerConnection pc) {
        tap = frame -> pc.videoSent(transceiver, frame);
    }

    public boolean setStreams(List<String> streamIds) {
        streams = new ArrayList<>(streamIds);
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (this.track instanceof VideoTrack) ((VideoTrack) this.track).taps.remove(tap);
        this.track = track;
        if (track instanceof VideoTrack) ((VideoTrack) track).taps.add(tap);
        return true;
    }

    /**
     * Returns the stored object, not a fresh copy as the real sender does, so edits apply before
     * setParameters.
     */
    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
