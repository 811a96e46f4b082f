package ru.fenrivan.camera.webrtc

import android.content.Context

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Process-wide WebRTC machinery: a single PeerConnectionFactory + EGL context.
 *
 * Initialize once from Application.onCreate via [init]. Tracks and
 * peer connections are created against [factory]; rendering contexts come
 * from [eglBase].
 */
class RtcEngine private constructor(private val appContext: Context) {

    /**
     * This one EGL context is shared by the encoder and decoder factories and by capture helpers.
     */
    val eglBase: EglBase = EglBase.create()
    val factory: PeerConnectionFactory

    init {
        val initOptions = PeerConnectionFactory.InitializationOptions.builder(appContext)
            .setFieldTrials("WebRTC-IntelVP8/Enabled/")
            .createInitializationOptions()
        // Must run before any PeerConnectionFactory is built.
        PeerConnectionFactory.initialize(initOptions)

        // These flags enable the Intel VP8 encoder and H.264 High Profile.
        val encoderFactory = DefaultVideoEncoderFactory(
            eglBase.eglBaseContext, true, true
        )
        val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)

        // One externally-built ADM; mic samples and record state are forwarded
        // through [MicSamplesHub] and [MicRecordStateHub].
        val adm = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback(MicSamplesHub)
            .setAudioRecordStateCallback(MicRecordStateHub)
            .createAudioDeviceModule()

        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
    }

    companion object {
        @Volatile
        private var instance: RtcEngine? = null

        /**
         * Double-checked locking. Later calls return the first instance and ignore their context.
         * The application context is kept so no Activity is retained.
         */
        fun init(context: Context): RtcEngine =
            instance ?: synchronized(this) {
                instance ?: RtcEngine(context.applicationContext).also { instance = it }
            }

        /**
         * Throws IllegalStateException until init has run.
         */
        fun get(): RtcEngine = instance
            ?: error("RtcEngine not initialized. Call RtcEngine.init() from Application.onCreate()")
    }
}
