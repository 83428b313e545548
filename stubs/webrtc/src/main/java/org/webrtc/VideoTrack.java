// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
    /** Engine-side listeners (senders counting what they send); not user sinks. */
    final List<VideoSink> taps = new CopyOnWriteArrayList<>();
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    /**
     * A null sink is skipped here, where the real track throws; there is also no removeSink.
     */
    public void addSink(VideoSink sink) {
        if (sink != null) sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (VideoSink tap : taps) tap.onFrame(frame);
    }
}
