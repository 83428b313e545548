// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Keeps the last frame it was given (between init and release) so it can be read back as a Bitmap. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private static final class Pending {
        final EglRenderer.FrameListener listener;
        final float scale;

        Pending(EglRenderer.FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    private final Object lock = new Object();
    private final List<Pending> pending = new ArrayList<>();
    private boolean initialized;
    private boolean firstRendered;
    private boolean mirror;
    private RendererCommon.RendererEvents events;
    private VideoFrame last;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            initialized = true;
            firstRendered = false;
            events = rendererEvents;
        }
    }

    public void release() {
        synchronized (lock) {
            initialized = false;
            events = null;
            if (last != null) last.release();
            last = null;
            pending.clear();
        }
    }

    /**
     * Only stored here and never read, whereas the real renderer flips what it draws.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents ev;
        boolean first;
        boolean resized;
        List<Pending> due;
        synchronized (lock) {
            if (!initialized) return;
            frame.retain();
            VideoFrame previous = last;
            last = frame;
            if (previous != null) previous.release();
            first = !firstRendered;
            firstRendered = true;
            resized = previous == null || previous.getRotatedWidth() != frame.getRotatedWidth()
                    || previous.getRotatedHeight() != frame.getRotatedHeight() || previous.getRotation() != frame.getRotation();
            ev = events;
            due = new ArrayList<>(pending);
            pending.clear();
        }
        if (ev != null && first) ev.onFirstFrameRendered();
        if (ev != null && resized) ev.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        for (Pending p : due) p.listener.onFrame(toBitmap(frame, p.scale));
    }

    /** The listener gets the last frame now if there is one, else the next one; then it is dropped. */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        VideoFrame frame;
        synchronized (lock) {
            frame = last;
            // Unlike the real renderer, which always waits for the next rendered frame, a stored
            // frame answers at once.
            if (frame == null) {
                pending.add(new Pending(listener, scale));
                return;
            }
            frame.retain();
        }
        try {
            listener.onFrame(toBitmap(frame, scale));
        } finally {
            frame.release();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Converts on the CPU by nearest-neighbour sampling with full-range YUV-to-RGB factors,
     * instead of drawing through GL as the real renderer does; e.g. scale 0.5 on a 640x480 frame
     * gives a 320x240 bitmap.
     */
    static Bitmap toBitmap(VideoFrame frame, float scale) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        try {
            int w = buffer.getWidth();
            int h = buffer.getHeight();
            int rotation = ((frame.getRotation() % 360) + 360) % 360;
            int rw = frame.getRotatedWidth();
            int rh = frame.getRotatedHeight();
            int ow = Math.max(1, Math.round(rw * scale));
            int oh = Math.max(1, Math.round(rh * scale));
            ByteBuffer y = buffer.getDataY();
            ByteBuffer u = buffer.getDataU();
            ByteBuffer v = buffer.getDataV();
            int[] pixels = new int[ow * oh];
            for (int j = 0; j < oh; j++) {
                for (int i = 0; i < ow; i++) {
                    int rx = (int) ((long) i * rw / ow);
                    int ry = (int) ((long) j * rh / oh);
                    int x = rotation == 90 ? ry : rotation == 180 ? w - 1 - rx : rotation == 270 ? w - 1 - ry : rx;
                    int row = rotation == 90 ? h - 1 - rx : rotation == 180 ? h - 1 - ry : rotation == 270 ? rx : ry;
                    int luma = y.get(row * buffer.getStrideY() + x) & 0xff;
                    int cb = (u.get(row / 2 * buffer.getStrideU() + x / 2) & 0xff) - 128;
                    int cr = (v.get(row / 2 * buffer.getStrideV() + x / 2) & 0xff) - 128;
                    pixels[j * ow + i] = 0xff000000 | clamp(luma + 1.402 * cr) << 16
                            | clamp(luma - 0.344 * cb - 0.714 * cr) << 8 | clamp(luma + 1.772 * cb);
                }
            }
            return Bitmap.createBitmap(pixels, ow, oh, Bitmap.Config.ARGB_8888);
        } finally {
            buffer.release();
        }
    }
}
