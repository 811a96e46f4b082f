/*
 * Keeps only the newest WebRTC frame handed to sink and, after an initial three-second wait,
 * converts it to JPEG and uploads it every intervalMs on an IO coroutine. The sink, the upload
 * loop and stop hand the frame over under lock, so the retain taken by the sink is matched by one
 * release: by the sink when a newer frame replaces it, by the loop after uploading, or by stop.
 * Upload failures are logged and the loop keeps running.
 */
package ru.fenrivan.camera.data.snapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.repo.DeviceRepository

/** Периодически отправляет на сервер последний кадр в виде JPEG. */
class SnapshotUploader(
    private val deviceRepository: DeviceRepository,
    private val deviceId: String,
    private val intervalMs: Long = 60_000L,
    private val jpegQuality: Int = 70,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var latestFrame: VideoFrame? = null
    private val lock = Any()

    /**
     * The swap returns the previous frame, which is released outside the lock.
     */
    val sink = VideoSink { frame ->
        frame.retain()
        val old = synchronized(lock) { latestFrame.also { latestFrame = frame } }
        old?.release()
    }

    fun start() {
        // A second start while a job exists does nothing.
        if (job != null) return
        job = scope.launch {
            delay(3_000)
            while (isActive) {
                // Taking the frame clears the slot, so each frame is uploaded at most once and
                // nothing is sent if no new frame arrived.
                val frame = stealLatest()
                if (frame != null) {
                    try {
                        val bytes = VideoFrameJpeg.toJpeg(frame, jpegQuality)
                        deviceRepository.uploadSnapshot(deviceId, bytes)
                        ClientLogger.warn(TAG, "snapshot uploaded ${bytes.size}B for $deviceId")
                    } catch (t: Throwable) {
                        ClientLogger.warn(TAG, "snapshot upload failed: ${t.message}", t)
                    } finally {
                        frame.release()
                    }
                }
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Frees any frame the sink stored after the last upload.
        val leftover = synchronized(lock) { latestFrame.also { latestFrame = null } }
        leftover?.release()
    }

    private fun stealLatest(): VideoFrame? = synchronized(lock) {
        val f = latestFrame
        latestFrame = null
        f
    }

    companion object { private const val TAG = "SnapshotUploader" }
}
