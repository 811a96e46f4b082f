package ru.fenrivan.camera.webrtc

import android.util.Log

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Fans the JavaAudioDeviceModule's mic-capture state callback out to a single attachable
 * listener. Mirrors [MicSamplesHub] — same `@Volatile` + try/catch crash barrier.
 * Registered into the one shared ADM (see [RtcEngine]).
 *
 * Also exposes the ADM's capture state ([isRecording]).
 */
object MicRecordStateHub : JavaAudioDeviceModule.AudioRecordStateCallback {
    /**
     * Holds one listener. Assigning a new one replaces the old, and it is cleared if it throws.
     */
    @Volatile var listener: JavaAudioDeviceModule.AudioRecordStateCallback? = null

    /**
     * Whether the mic is currently being recorded (set on start, cleared on stop).
     */
    @Volatile var isRecording = false
        private set

    override fun onWebRtcAudioRecordStart() {
        // Set before forwarding, so it stays accurate with no listener or a listener that throws.
        isRecording = true
        val l = listener ?: return
        try { l.onWebRtcAudioRecordStart() } catch (t: Throwable) {
            listener = null // a throwing listener must not crash the capture thread
            Log.w("MicRecordStateHub", "record-state listener crashed — detached", t)
        }
    }

    override fun onWebRtcAudioRecordStop() {
        isRecording = false
        val l = listener ?: return
        try { l.onWebRtcAudioRecordStop() } catch (t: Throwable) {
            listener = null
            Log.w("MicRecordStateHub", "record-state listener crashed — detached", t)
        }
    }
}
