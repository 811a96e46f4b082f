// Stand-in for the native WebRTC engine: the audio device module keeps the callbacks it is given;
// it records nothing.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();
        void onWebRtcAudioRecordStop();
    }

    public static class AudioSamples {
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int channelCount, int sampleRate, byte[] data) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getChannelCount() { return channelCount; }
        public int getSampleRate() { return sampleRate; }
        public byte[] getData() { return data; }
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private boolean hardwareAec;
        private boolean hardwareNs;
        private SamplesReadyCallback samplesReadyCallback;
        private AudioRecordStateCallback audioRecordStateCallback;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { hardwareAec = use; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { hardwareNs = use; return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback cb) { samplesReadyCallback = cb; return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback cb) { audioRecordStateCallback = cb; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    final Context context;
    final boolean hardwareAec;
    final boolean hardwareNs;
    /**
     * Both callbacks are kept but never invoked, since this stub records nothing; the real module
     * calls them with recorded samples and on record start and stop.
     */
    final SamplesReadyCallback samplesReadyCallback;
    final AudioRecordStateCallback audioRecordStateCallback;

    private JavaAudioDeviceModule(Builder b) {
        context = b.context;
        hardwareAec = b.hardwareAec;
        hardwareNs = b.hardwareNs;
        samplesReadyCallback = b.samplesReadyCallback;
        audioRecordStateCallback = b.audioRecordStateCallback;
    }
}
