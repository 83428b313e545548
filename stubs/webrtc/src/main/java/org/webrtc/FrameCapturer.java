// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A capturer that delivers solid-colour I420 frames of the asked size and rate on its own thread. */
abstract class FrameCapturer implements VideoCapturer {
    private volatile Thread thread;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, getClass().getSimpleName());
        t.setDaemon(true);
        thread = t;
        return t;
    });
    private final int[] colour;
    private volatile CapturerObserver observer;
    private ScheduledFuture<?> pump;
    private JavaI420Buffer buffer;
    private boolean firstFrame;
    boolean running;
    int width;
    int height;
    int fps;

    FrameCapturer(int... yuv) {
        colour = yuv;
    }

    /** Runs on the capture thread; false when the device cannot be opened. */
    abstract boolean open();

    abstract void close();

    void onFirstFrame() {
    }

    void onStopped() {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        // surfaceTextureHelper and context are ignored; frames are built on this capturer's own
        // thread rather than delivered through the helper as in WebRTC's camera capturers.
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        post(() -> {
            if (running) return;
            this.width = width;
            this.height = height;
            fps = framerate > 0 ? framerate : 30;
            boolean opened = open();
            CapturerObserver o = observer;
            if (o != null) o.onCapturerStarted(opened);
            if (!opened) return;
            running = true;
            startFrames();
        });
    }

    @Override
    public void stopCapture() throws InterruptedException {
        runAndWait(() -> {
            if (!running) return;
            running = false;
            stopFrames();
            close();
            CapturerObserver o = observer;
            if (o != null) o.onCapturerStopped();
            onStopped();
        });
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdown();
    }

    void startFrames() {
        buffer = JavaI420Buffer.solid(width, height, colour[0], colour[1], colour[2]);
        firstFrame = true;
        pump = executor.scheduleAtFixedRate(this::tick, 0, 1_000_000L / fps, TimeUnit.MICROSECONDS);
    }

    void stopFrames() {
        if (pump != null) pump.cancel(false);
        pump = null;
    }

    private void tick() {
        if (firstFrame) {
            firstFrame = false;
            onFirstFrame();
        }
        CapturerObserver o = observer;
        if (o != null) o.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime()));
    }

    void post(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void runAndWait(Runnable task) throws InterruptedException {
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        try {
            executor.submit(task).get();
        } catch (RejectedExecutionException ignored) {
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
