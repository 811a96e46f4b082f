/*
 * Opens one device camera and the microphone through the shared RtcEngine factory, and bundles the
 * capturer, its capture thread helper, the sources and the tracks into one object that owns them.
 * The factory method picks a camera, wires the capturer to a video source, starts capture at a
 * size that depends on the quality, and builds tracks and an audio source. Callers then switch
 * cameras through the instance and call dispose once they are done.
 */
package ru.fenrivan.camera.webrtc

import android.content.Context
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Local camera capture + tracks.
 */
class LocalCameraMedia private constructor(
    val capturer: CameraVideoCapturer,
    val surfaceTextureHelper: SurfaceTextureHelper,
    val videoSource: VideoSource,
    val audioSource: AudioSource,
    val videoTrack: VideoTrack,
    val audioTrack: AudioTrack,
    initialFront: Boolean,
) {
    /**
     * Starts from the camera picked in create and changes only when a camera switch succeeds.
     */
    private val _isFrontCamera = MutableStateFlow(initialFront)
    val isFrontCamera: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    private var disposed: Boolean = false

    /**
     * onResult runs only on success. A failed switch is just logged, so the callback is never
     * called and isFrontCamera keeps its old value.
     */
    fun switchCamera(onResult: (Boolean) -> Unit = {}) {
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                _isFrontCamera.value = isFrontCamera
                onResult(isFrontCamera)
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                Log.w("LocalCameraMedia", "Camera switch failed: $errorDescription")
            }
        })
    }

    /**
     * Repeat calls return early. Capture is stopped before the capturer is disposed, and an
     * InterruptedException from stopping is swallowed so the rest of the disposal still runs.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        try {
            capturer.stopCapture()
        } catch (_: InterruptedException) {
        }
        capturer.dispose()
        surfaceTextureHelper.dispose()
        videoSource.dispose()
        audioSource.dispose()
    }

    companion object {
        fun create(
            appContext: Context,
            engine: RtcEngine,
            quality: VideoQuality = VideoQuality.DEFAULT,
        ): LocalCameraMedia? {
            val enumerator = Camera2Enumerator(appContext)
            val names = enumerator.deviceNames
            val backName = names.firstOrNull { enumerator.isBackFacing(it) }
            val frontName = names.firstOrNull { enumerator.isFrontFacing(it) }
            // A back camera is preferred, then a front one, then any device. If there are no
            // devices, the result is null and nothing has been allocated.
            val deviceName = backName ?: frontName ?: names.firstOrNull() ?: return null
            // If the only camera is a front one, backName is null and deviceName equals frontName,
            // so this is true. If any back camera exists, it is false.
            val initialFront = deviceName == frontName && backName == null

            val capturer = enumerator.createCapturer(deviceName, null) ?: return null
            val helper = SurfaceTextureHelper.create("CaptureThread", engine.eglBase.eglBaseContext)
            val vSource = engine.factory.createVideoSource(capturer.isScreencast)
            // Frames from the capturer go to vSource through its observer on the helper's thread,
            // so initialize must come before startCapture.
            capturer.initialize(helper, appContext, vSource.capturerObserver)
            // Capture at the size CameraCapabilities picks for the chosen quality.
            val (w, h, fps) = CameraCapabilities.pickCaptureSize(appContext, quality)
            Log.d("LocalCameraMedia", "startCapture quality=${quality.name} -> ${w}x${h}@${fps}fps")
            capturer.startCapture(w, h, fps)

            val vTrack = engine.factory.createVideoTrack("fenrivan-video", vSource)

            val aConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            }
            val aSource = engine.factory.createAudioSource(aConstraints)
            val aTrack = engine.factory.createAudioTrack("fenrivan-audio", aSource)

            return LocalCameraMedia(capturer, helper, vSource, aSource, vTrack, aTrack, initialFront)
        }
    }
}
