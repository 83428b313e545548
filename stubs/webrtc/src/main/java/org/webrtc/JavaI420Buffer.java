// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Heap planes; the reference count is kept but nothing is freed (the GC does that). */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final byte[] y;
    private final byte[] u;
    private final byte[] v;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        y = new byte[width * height];
        u = new byte[chroma(width) * chroma(height)];
        v = new byte[u.length];
    }

    private static int chroma(int size) {
        return (size + 1) / 2;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    /** A buffer of one colour, as the stand-in capturers and remote tracks deliver. */
    static JavaI420Buffer solid(int width, int height, int yValue, int uValue, int vValue) {
        JavaI420Buffer buffer = new JavaI420Buffer(width, height);
        Arrays.fill(buffer.y, (byte) yValue);
        Arrays.fill(buffer.u, (byte) uValue);
        Arrays.fill(buffer.v, (byte) vValue);
        return buffer;
    }

    int size() {
        return y.length + u.length + v.length;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        // Wraps the heap array; WebRTC slices natively allocated direct buffers.
        return ByteBuffer.wrap(y);
    }

    @Override
    public ByteBuffer getDataU() {
        return ByteBuffer.wrap(u);
    }

    @Override
    public ByteBuffer getDataV() {
        return ByteBuffer.wrap(v);
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return chroma(width);
    }

    @Override
    public int getStrideV() {
        return chroma(width);
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        // WebRTC throws if the count had already reached zero.
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // WebRTC throws IllegalStateException below zero and frees at zero; neither happens here.
        refCount.decrementAndGet();
    }
}
