// Stand-in for the native WebRTC engine: the camera capturer interface.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    /** The stand-in reports no camera events. */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void dispose();
    boolean isScreencast();
    void switchCamera(CameraSwitchHandler handler);
}
