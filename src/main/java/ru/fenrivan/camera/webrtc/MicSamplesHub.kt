package ru.fenrivan.camera.webrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Fans the JavaAudioDeviceModule's mic `SamplesReadyCallback` out to a single attachable
 * listener. The ADM is configured once in [RtcEngine] against this hub.
 *
 * The callback runs on the audio thread; we read the volatile listener and forward under
 * a try/catch so a throwing listener can never crash audio capture. Setting [listener]
 * to null stops forwarding immediately.
 */
object MicSamplesHub : JavaAudioDeviceModule.SamplesReadyCallback {
    @Volatile var listener: JavaAudioDeviceModule.SamplesReadyCallback? = null

    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        // The volatile is read once into a local, so a concurrent null assignment can't hit
        // mid-call.
        val l = listener ?: return
        try { l.onWebRtcAudioRecordSamplesReady(samples) } catch (t: Throwable) {
            listener = null // a throwing listener must not crash the audio thread
            Log.w("MicSamplesHub", "mic samples listener crashed — detached", t)
        }
    }
}
