// Stand-in for the native WebRTC engine: where a capturer delivers its frames.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
