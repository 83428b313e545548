// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Long> lastSecond = new ArrayDeque<>();
    private volatile boolean disposed;
    private boolean screencast;
    int width;
    int height;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        // Start and stop reports change nothing here; the real observer sets the source's live
        // state from them.
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed) return;
            synchronized (VideoSource.this) {
                width = frame.getRotatedWidth();
                height = frame.getRotatedHeight();
                long now = System.nanoTime();
                lastSecond.addLast(now);
                while (now - lastSecond.peekFirst() > 1_000_000_000L) lastSecond.removeFirst();
            }
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    VideoSource(boolean isScreencast) {
        screencast = isScreencast;
    }

    /** Frames delivered during the last second. */
    synchronized long framesPerSecond() {
        while (!lastSecond.isEmpty() && System.nanoTime() - lastSecond.peekFirst() > 1_000_000_000L) lastSecond.removeFirst();
        return lastSecond.size();
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Only stored here; nothing reads it.
     */
    public void setIsScreencast(boolean isScreencast) {
        screencast = isScreencast;
    }

    /** Frames pass at the size the capturer gives. */
    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public void dispose() {
        disposed = true;
    }
}
