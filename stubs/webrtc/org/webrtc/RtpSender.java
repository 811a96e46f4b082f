// Stand-in for the native WebRTC engine: keeps its track and parameters; sends nothing.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private volatile MediaStreamTrack track;
    final List<String> streamIds;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public MediaStreamTrack track() { return track; }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    /**
     * Returns the kept object itself; the real sender returns a fresh copy.
     */
    public RtpParameters getParameters() { return parameters; }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
