// Stand-in for the native WebRTC engine: camera names and facing come from the host's
// CameraManager; the capturer sends a plain uniform grey I420 picture at the asked size and rate.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Camera2Enumerator {
    private static final List<CameraEnumerationAndroid.CaptureFormat> FORMATS = Arrays.asList(
            new CameraEnumerationAndroid.CaptureFormat(320, 240, 30000),
            new CameraEnumerationAndroid.CaptureFormat(640, 480, 30000),
            new CameraEnumerationAndroid.CaptureFormat(1280, 720, 30000),
            new CameraEnumerationAndroid.CaptureFormat(1920, 1080, 30000));

    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing(deviceName));
    }

    public boolean isBackFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing(deviceName));
    }

    private Integer facing(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the same four fixed formats at 30 fps for any name, where the library reads sizes
     * and rates from the camera's characteristics.
     */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        return FORMATS;
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, so no camera events are reported, unlike the
        // library's capturer.
        return new Capturer(this, deviceName);
    }

    private static final class Capturer implements CameraVideoCapturer {
        private final Camera2Enumerator enumerator;
        private String deviceName;
        private CapturerObserver observer;
        private ScheduledExecutorService timer;

        Capturer(Camera2Enumerator enumerator, String deviceName) {
            this.enumerator = enumerator;
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        /**
         * Unlike the library's capturer, this opens no camera and never calls the observer's
         * onCapturerStarted, and stopCapture never calls onCapturerStopped.
         */
        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            JavaI420Buffer picture = JavaI420Buffer.allocate(width, height);
            fill(picture.getDataY(), (byte) 0x60);
            fill(picture.getDataU(), (byte) 0x80);
            fill(picture.getDataV(), (byte) 0x80);
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CameraCapture");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleAtFixedRate(() -> {
                VideoFrame frame = new VideoFrame(picture.toI420(), 0, System.nanoTime());
                observer.onFrameCaptured(frame);
                frame.release();
            }, 0, 1_000_000L / framerate, TimeUnit.MICROSECONDS);
        }

        private static void fill(java.nio.ByteBuffer plane, byte value) {
            while (plane.hasRemaining()) plane.put(value);
        }

        @Override
        public synchronized void stopCapture() throws InterruptedException {
            if (timer == null) return;
            timer.shutdown();
            timer.awaitTermination(1, TimeUnit.SECONDS);
            timer = null;
        }

        @Override
        public void dispose() {
            try {
                stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        /** Moves to the next camera in the host's list, as the native capturer does. */
        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            List<String> names = Arrays.asList(enumerator.getDeviceNames());
            if (names.size() < 2) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
            if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
