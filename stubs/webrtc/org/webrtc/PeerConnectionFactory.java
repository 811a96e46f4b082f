// Stand-in for the native WebRTC engine: builds plain sources, tracks and peer connections and
// keeps the options and factories it is given. One thread stands in for the signaling thread on
// which peer connections call their observers back.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;

        private InitializationOptions(Context applicationContext, String fieldTrials) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials);
            }
        }
    }

    private static volatile InitializationOptions initializationOptions;

    public static void initialize(InitializationOptions options) {
        // Only stores the options; the real call loads the native library and applies the field
        // trials.
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DefaultVideoEncoderFactory videoEncoderFactory;
        private DefaultVideoDecoderFactory videoDecoderFactory;
        private JavaAudioDeviceModule audioDeviceModule;

        Builder() {}

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    final DefaultVideoEncoderFactory videoEncoderFactory;
    final DefaultVideoDecoderFactory videoDecoderFactory;
    final JavaAudioDeviceModule audioDeviceModule;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory(Builder b) {
        videoEncoderFactory = b.videoEncoderFactory;
        videoDecoderFactory = b.videoDecoderFactory;
        audioDeviceModule = b.audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer, signalingThread);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        // isScreencast is ignored in this stub.
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored here, so the audio track is tied to no source, unlike real WebRTC.
        return new AudioTrack(id);
    }
}
