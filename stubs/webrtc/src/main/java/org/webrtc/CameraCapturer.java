// Stand-in for the WebRTC engine (plain Java, no native code).
package org.webrtc;

import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Camera capturer of both enumerators: opens the device (Camera1 or Camera2), then delivers solid-colour frames. */
class CameraCapturer extends FrameCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraManager manager;
    private final CameraEventsHandler events;
    private String name;
    private Camera camera1;
    private CameraDevice camera2;
    private HandlerThread camera2Thread;

    /** manager null means Camera1. */
    CameraCapturer(CameraEnumerator enumerator, CameraManager manager, String name, CameraEventsHandler events) {
        // Every camera capturer here sends the same fixed YUV colour; WebRTC camera capturers send
        // real camera images.
        super(90, 110, 140);
        this.enumerator = enumerator;
        this.manager = manager;
        this.name = name;
        this.events = events;
    }

    @Override
    boolean open() {
        if (events != null) events.onCameraOpening(name);
        try {
            if (manager == null) openCamera1();
            else openCamera2();
            return true;
        } catch (Exception e) {
            close();
            if (events != null) events.onCameraError("Failed to open camera " + name + ": " + e);
            return false;
        }
    }

    private void openCamera1() {
        int index = Camera1Enumerator.indexOf(name);
        if (index < 0) throw new IllegalArgumentException("no such camera");
        camera1 = Camera.open(index);
        Camera.Parameters parameters = camera1.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFpsRange(fps * 1000, fps * 1000);
        camera1.setParameters(parameters);
        if (CameraSessionHelper.callback != null) CameraSessionHelper.callback.setCameraConfig(camera1);
        camera1.startPreview();
    }

    private void openCamera2() throws Exception {
        if (camera2Thread == null) {
            camera2Thread = new HandlerThread("Camera2Capturer");
            camera2Thread.start();
        }
        CountDownLatch opened = new CountDownLatch(1);
        CameraDevice[] device = new CameraDevice[1];
        manager.openCamera(name, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                device[0] = camera;
                opened.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                if (opened.getCount() > 0) opened.countDown();
                else {
                    post(CameraCapturer.this::stopFrames);
                    if (events != null) events.onCameraDisconnected();
                }
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                if (opened.getCount() > 0) opened.countDown();
                else if (events != null) events.onCameraError("Camera device error " + error);
            }
        }, new Handler(camera2Thread.getLooper()));
        if (!opened.await(5, TimeUnit.SECONDS) || device[0] == null) throw new IllegalStateException("camera did not open");
        camera2 = device[0];
        // The request is built and configured but never submitted to a capture session, so no
        // camera images are captured; frames come from FrameCapturer's timer instead.
        CaptureRequest.Builder builder = camera2.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
        if (CameraSessionHelper.callback != null) CameraSessionHelper.callback.setCamera2Config(builder);
    }

    @Override
    void close() {
        if (camera1 != null) {
            camera1.stopPreview();
            camera1.release();
            camera1 = null;
        }
        if (camera2 != null) {
            camera2.close();
            camera2 = null;
        }
    }

    @Override
    void onFirstFrame() {
        if (events != null) events.onFirstFrameAvailable();
    }

    @Override
    void onStopped() {
        if (events != null) events.onCameraClosed();
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler, String cameraName) {
        post(() -> {
            if (!java.util.Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
                if (handler != null) handler.onCameraSwitchError("No such camera: " + cameraName);
                return;
            }
            String previous = name;
            name = cameraName;
            if (running) {
                stopFrames();
                close();
                if (!open()) {
                    name = previous;
                    running = open();
                    if (running) startFrames();
                    if (handler != null) handler.onCameraSwitchError("Failed to open camera " + cameraName);
                    return;
                }
                startFrames();
            }
            if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        if (camera2Thread != null) camera2Thread.quitSafely();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
