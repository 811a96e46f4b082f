package ru.fenrivan.camera.data.motion

import androidx.annotation.GuardedBy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.snapshot.VideoFrameJpeg

/**
 * Local motion detection, entirely on-device.
 *
 * Runs alongside the live WebRTC capture, piggy-backing on [VideoSink] frames. On a fixed
 * interval it downscales the newest frame to 128x72 grayscale, computes a simple SAD
 * (sum of absolute differences) against the previous downscaled frame, and, if the mean diff
 * exceeds the threshold past a cooldown, posts a motion event (no image)
 * via [DeviceRepository.postMotionEvent].
 *
 * The sensitivity is set through the constructor ([initialSadThreshold]) or
 * [setSensitivity].
 *
 * When [classifier] is set and not disabled, the event frame is run through it; the matched
 * kind is attached as [PostMotionEventRequest.detectedObject], or "OTHER" when nothing
 * matched in time. The frame's JPEG bytes exist only inside classifyFrame for that one event
 * and are never stored or logged.
 * Detection itself never blocks: the synchronous scan is hosted on
 * [Dispatchers.Default] and bounded by [classifyTimeoutMs] via [withTimeoutOrNull].
 */
internal class MotionDetector(
    private val deviceRepository: DeviceRepository,
    private val deviceId: String,
    private val intervalMs: Long = 1000L,
    private val cooldownMs: Long = 30_000L,
    initialSadThreshold: Float = 15f,
    private val classifier: MotionClassifier? = null,
    private val classifyTimeoutMs: Long = 1000L,
    /**
     * Best-effort callback fired (after the motion-event POST succeeds) with the id of the
     * created event. Failures are caught and logged.
     */
    private val onEventCreated: ((id: String) -> Unit)? = null,
) {
    /** Scope for the analysis loop and the classification work. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var sadThreshold: Float = initialSadThreshold
    private var previousGray: ByteArray? = null
    private var lastEventAt: Long = 0L

    private val lock = Any()

    @GuardedBy("lock")
    private var latestFrame: VideoFrame? = null

    /** Keeps the newest frame retained here, releasing the one it replaces. */
    val sink: VideoSink = VideoSink { frame ->
        frame.retain() // keep the frame valid after the caller releases its reference
        // Swap under the lock so the loop never sees a frame that is being released; the old frame
        // is released outside the lock.
        val old = synchronized(lock) { latestFrame.also { latestFrame = frame } }
        old?.release()
    }

    /**
     * Maps a coarse sensitivity level (1 = least sensitive .. 10 = most sensitive) to a SAD
     * threshold and applies it. A higher threshold needs more change to trigger.
     */
    fun setSensitivity(sensitivity: Int) {
        val threshold = thresholdForSensitivity(sensitivity)
        // This only logs on a real change. Exact float comparison holds because the values come
        // from the same table.
        if (threshold != sadThreshold) {
            sadThreshold = threshold
            ClientLogger.warn(TAG, "sensitivity=$sensitivity -> SAD threshold=$threshold")
        }
    }

    /** Start the analysis loop on the IO scope. Does nothing if already started. */
    fun start() {
        // A stopped detector sets job to null, so start() after stop() launches a fresh loop.
        if (job != null) return
        job = scope.launch {
            // Warm-up: no analysis during the first WARMUP_MS after start.
            delay(WARMUP_MS)
            while (isActive) {
                delay(intervalMs)
                // The loop takes ownership of the frame here. If no new frame arrived since the
                // last tick, the tick is skipped and previousGray stays as it was.
                val frame = stealLatest() ?: continue
                try {
                    val cur = frameToGray128x72(frame)
                    val prev = previousGray
                    if (prev != null && prev.size == cur.size) {
                        // This is the mean absolute luma change per pixel, in 0..255. For example,
                        // 128x72 = 9216 pixels with a SAD of 138240 gives 15.0, which does not
                        // exceed the default threshold of 15.
                        val sad = computeSAD(prev, cur).toFloat() / cur.size
                        val now = System.currentTimeMillis()
                        val threshold = sadThreshold
                        // lastEventAt starts at 0, so the first motion after start passes the
                        // cooldown check.
                        if (sad > threshold && now - lastEventAt > cooldownMs) {
                            // This is stamped before the POST, so a failed POST still consumes the
                            // cooldown.
                            lastEventAt = now
                            val occurredAt = nowIso()
                            // `frame` is our retained reference (released in the finally below);
                            // the JPEG stays inside classifyFrame.
                            val detection = classifyFrame(frame)
                            val request = PostMotionEventRequest(
                                timestamp = occurredAt,
                                detectedObject = detection?.kind ?: "OTHER",
                                confidence = detection?.confidence,
                            )
                            runCatching { deviceRepository.postMotionEvent(deviceId, request) }
                                .onSuccess { dto ->
                                    ClientLogger.warn(TAG, "event sent (SAD=$sad, kind=${request.detectedObject}) id=${dto.id}")
                                    // BEST-EFFORT: a failing callback is only logged
                                    runCatching { onEventCreated?.invoke(dto.id) }
                                        .onFailure { ex -> ClientLogger.warn(TAG, "onEventCreated failed: ${ex.message}", ex) }
                                }
                                .onFailure { ClientLogger.warn(TAG, "post failed: ${it.message}", it) }
                        }
                    }
                    // The baseline advances every tick, including event ticks, so slow changes
                    // spread over many ticks may never exceed the threshold.
                    previousGray = cur
                } catch (t: Throwable) {
                    ClientLogger.warn(TAG, "analysis tick failed: ${t.message}", t)
                } finally {
                    // This releases the reference retained in sink and taken by stealLatest.
                    frame.release()
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // Drop and release any frame the sink stored after the last tick.
        val leftover = synchronized(lock) { latestFrame.also { latestFrame = null } }
        leftover?.release()
        // Clearing this means the first tick after a restart only sets a new baseline.
        previousGray = null
    }

    private fun stealLatest(): VideoFrame? = synchronized(lock) {
        latestFrame.also { latestFrame = null }
    }

    /**
     * Classify the event frame. Returns null when there is no classifier or it is disabled
     * ([MotionClassifier.isDisabled]), the JPEG encode fails, the scan gives no match, or
     * the scan does not finish within [classifyTimeoutMs] — in every case the event is posted
     * as "OTHER". Every scan result is logged with its elapsed time.
     */
    private suspend fun classifyFrame(frame: VideoFrame): MotionClassifier.Detection? {
        val clf = classifier ?: return null
        if (clf.isDisabled) return null // classifier off — no scan
        val jpeg = runCatching { VideoFrameJpeg.toJpeg(frame, quality = CLASSIFY_JPEG_QUALITY) }
            .onFailure { ClientLogger.warn(TAG, "classify: frame→jpeg failed: ${it.message}", it) }
            .getOrNull() ?: return null
        // The elapsed time includes the wait for the scan, not just the classify call.
        val started = System.currentTimeMillis()
        // The scan is synchronous; host it on Dispatchers.Default so the timeout bounds it
        // from outside. It captures only `clf` + `jpeg`. A late result after timeout is
        // dropped — the event already went out as "OTHER".
        val scanned = scope.async(Dispatchers.Default) { clf.classify(jpeg) }
        // The timeout only stops waiting; `scanned` keeps running on the scope until the scan
        // returns.
        val result = withTimeoutOrNull(classifyTimeoutMs) { scanned.await() }
        val tookMs = System.currentTimeMillis() - started
        if (result == null) {
            ClientLogger.warn(TAG, "classification gave nothing in ${tookMs}ms (timeout/error) → OTHER")
        } else {
            ClientLogger.warn(TAG, "classified as ${result.kind} (conf=${result.confidence}) in ${tookMs}ms")
        }
        return result
    }

    private fun frameToGray128x72(frame: VideoFrame): ByteArray {
        // toI420 yields a buffer of our own, which is released in the finally below.
        val i420 = frame.buffer.toI420()
            ?: error("VideoFrame.toI420() returned null")
        try {
            val srcW = i420.width
            val srcH = i420.height
            val yPlane = i420.dataY
            val stride = i420.strideY
            val dstW = TARGET_W
            val dstH = TARGET_H
            val out = ByteArray(dstW * dstH)
            // Nearest-neighbour sample of the Y (luma) plane — robust to odd strides.
            val xMap = IntArray(dstW) { dx -> (dx * srcW) / dstW }
            for (dy in 0 until dstH) {
                // The same nearest-neighbour mapping is used for rows. For example, with srcH =
                // 720 row dy maps to dy * 10.
                val sy = (dy * srcH) / dstH
                val rowBase = sy * stride
                val dstRow = dy * dstW
                for (dx in 0 until dstW) {
                    // The index uses the stride rather than the width, so row padding in the Y
                    // plane is never sampled.
                    out[dstRow + dx] = yPlane.get(rowBase + xMap[dx])
                }
            }
            return out
        } finally {
            i420.release()
        }
    }

    private fun computeSAD(prev: ByteArray, cur: ByteArray): Long {
        var sad = 0L
        for (i in prev.indices) {
            // Mask to 0..255, because Kotlin bytes are signed and luma is unsigned.
            val d = (prev[i].toInt() and 0xFF) - (cur[i].toInt() and 0xFF)
            sad += if (d < 0) -d else d
        }
        return sad
    }

    private fun nowIso(): String {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The UTC
        // zone makes the literal 'Z' correct.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    companion object {
        private const val TAG = "MotionDetector"

        // Downscale target: 128x72 grayscale (16:9).
        private const val TARGET_W = 128
        private const val TARGET_H = 72

        // Startup delay before the first analysis tick.
        private const val WARMUP_MS = 3_000L

        // JPEG quality of the frame handed to the classifier.
        private const val CLASSIFY_JPEG_QUALITY = 80

        // index = sensitivity-1 ; higher sensitivity -> lower required SAD diff.
        private val SENSITIVITY_TO_THRESHOLD =
            floatArrayOf(40f, 33f, 27f, 21f, 15f, 13f, 11f, 9f, 7f, 5f)
        private const val MIN_SENSITIVITY = 1
        private const val MAX_SENSITIVITY = 10

        /** Pure sensitivity (1..10) -> SAD-threshold mapping. */
        fun thresholdForSensitivity(sensitivity: Int): Float =
            SENSITIVITY_TO_THRESHOLD[sensitivity.coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY) - MIN_SENSITIVITY]
    }
}
