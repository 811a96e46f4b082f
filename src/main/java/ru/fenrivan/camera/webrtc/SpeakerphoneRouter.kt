package ru.fenrivan.camera.webrtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import ru.fenrivan.camera.data.logging.ClientLogger

/**
 * Forces incoming call audio out of the loudspeaker for the lifetime of a push-to-talk
 * session and restores the previous routing when the session ends.
 *
 * [engage] switches to `MODE_IN_COMMUNICATION`; on API 31+ it selects the loudspeaker
 * via [AudioManager.setCommunicationDevice], falling back to speakerphone otherwise.
 */
class SpeakerphoneRouter(context: Context) {

    /**
     * Null when the audio service is unavailable, and then engage and release do nothing.
     */
    private val audioManager: AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val lock = Any()
    private var engaged = false
    private var prevSpeakerOn = false
    private var prevMode = AudioManager.MODE_NORMAL

    /** No-op if already engaged or if the device has no usable [AudioManager]. */
    fun engage() {
        val am = audioManager ?: return
        synchronized(lock) {
            if (engaged) return
            // Set before the routing calls, so a failed engage still counts as engaged and release
            // will still try to restore.
            engaged = true
            runCatching {
                // The prior mode and speaker state are saved before anything changes, so release
                // can restore them.
                prevMode = am.mode
                prevSpeakerOn = @Suppress("DEPRECATION") am.isSpeakerphoneOn
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val speaker = am.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    // Falls back to speakerphone when there is no built-in speaker or
                    // setCommunicationDevice returns false.
                    val routed = speaker != null && am.setCommunicationDevice(speaker)
                    if (!routed) {
                        @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
                    }
                } else {
                    @Suppress("DEPRECATION") am.isSpeakerphoneOn = true
                }
                ClientLogger.warn(TAG, "loudspeaker engaged for PTT (prevMode=$prevMode)")
            }.onFailure { ClientLogger.warn(TAG, "engage failed", it) }
        }
    }

    /** Restore the saved routing. No-op if not engaged. Safe to call multiple times. */
    fun release() {
        val am = audioManager ?: return
        synchronized(lock) {
            if (!engaged) return
            // Cleared before restoring, so even if restoring fails, later calls stay no-ops until
            // the next engage.
            engaged = false
            runCatching {
                // The communication device is cleared first. Then the speaker flag and the mode
                // are set back on every API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = prevSpeakerOn
                am.mode = prevMode
            }.onFailure { ClientLogger.warn(TAG, "release failed", it) }
        }
    }

    private companion object { const val TAG = "SpeakerphoneRouter" }
}
