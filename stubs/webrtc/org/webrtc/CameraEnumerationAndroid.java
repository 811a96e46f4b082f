// Stand-in for the native WebRTC engine: capture format records.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        /** Frame rates are in frames per second times 1000. */
        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }
    }
}
