// Stand-in for the native WebRTC engine: holds the remote track of its transceiver.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }
}
