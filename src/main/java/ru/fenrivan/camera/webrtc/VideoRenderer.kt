/*
 * Shows a WebRTC video track in Compose by hosting a SurfaceViewRenderer through AndroidView. The
 * factory creates and initializes the view once. The update block moves the renderer's sink
 * whenever a different track instance arrives. The dispose hook detaches the last track before
 * releasing the renderer. Both paths share the remembered track and renderer state.
 */
package ru.fenrivan.camera.webrtc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Composable wrapper over `SurfaceViewRenderer`. Binds the given track to a single
 * renderer instance (detached and released on dispose), using the shared EGL context.
 */
@Composable
fun VideoRenderer(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
) {
    // Remembered so recompositions reuse the EGL context read once from RtcEngine.
    val eglContext = remember { RtcEngine.get().eglBase.eglBaseContext }
    // Records which track currently feeds the renderer, so update can spot a new instance by
    // reference and dispose knows what to detach.
    val attachedTrack = remember { mutableStateOf<VideoTrack?>(null) }
    val rendererRef = remember { mutableStateOf<SurfaceViewRenderer?>(null) }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(eglContext, null)
                setEnableHardwareScaler(true)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                rendererRef.value = this
            }
        },
        update = { renderer ->
            renderer.setMirror(mirror)
            if (attachedTrack.value !== track) {
                // Detach the previous track first; runCatching swallows any removeSink failure so
                // the swap still completes.
                attachedTrack.value?.let { prev ->
                    runCatching { prev.removeSink(renderer) }
                }
                // A null track leaves the renderer with no sink, and null is then recorded.
                track?.let { runCatching { it.addSink(renderer) } }
                attachedTrack.value = track
            }
        },
    )

    // Keyed on Unit, so cleanup runs only when the composable leaves composition, not on track
    // changes.
    DisposableEffect(Unit) {
        onDispose {
            rendererRef.value?.let { renderer ->
                attachedTrack.value?.let { prev -> runCatching { prev.removeSink(renderer) } }
            }
            // Released after the sink is removed, so the track no longer delivers frames to a
            // released renderer.
            rendererRef.value?.release()
        }
    }
}
