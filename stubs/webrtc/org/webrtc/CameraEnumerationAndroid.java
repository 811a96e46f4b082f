// Stand-in for the native WebRTC engine: capture format records.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        /** Frame rates are in frames per second times 1000. */
        public static class FramerateRange {
            public final int max;

            FramerateRange(int max) {
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        CaptureFormat(int width, int height, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(maxFramerate);
        }
    }
}
