// Stand-in for the native WebRTC engine: an audio source that keeps its constraints.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {}
}
