package ru.fenrivan.camera.data.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import ru.fenrivan.camera.data.logging.ClientLogger

/**
 * On-device object classifier used to attribute motion dwells to "what moved".
 * Wraps a TFLite detection model that ships as an asset.
 *
 * A sampled frame is run through a CPU-only Interpreter and the resulting
 * detections are rolled up to one of three kinds: PERSON / CAR / ANIMAL.
 *
 * Anything outside the label map collapses to "OTHER".
 */
class MotionClassifier(context: Context) {

    private val appContext = context.applicationContext

    private var interpreter: Interpreter? = null
    private var labels: List<String> = emptyList()

    // Reuse the input ByteBuffer across calls instead of allocating a 270 KB
    // direct buffer per frame.
    private var inputBuffer: ByteBuffer? = null

    /**
     * Sticky kill switch. Once a runtime error surfaces from the interpreter,
     * we stop trying and let callers treat every frame as unclassified.
     * Lives only for this classifier's lifetime.
     */
    @Volatile
    var isDisabled = false
        private set

    // One Interpreter.run at a time; close() takes the same lock.
    private val runLock = Any()

    /**
     * confidence is null only for KIND_OTHER.
     */
    data class Detection(
        val kind: String,
        val confidence: Float?
    )

    /**
     * Decodes [jpeg], runs inference once, and returns the detection of the
     * highest-priority kind among PERSON / CAR / ANIMAL.
     * If nothing maps, returns a [KIND_OTHER] detection with no confidence.
     * Returns null when the classifier is disabled or fails.
     */
    fun classify(jpeg: ByteArray): Detection? {
        // Once disabled, this instance never retries.
        if (isDisabled) return null
        // Any failure is reported as null ("unclassified") to the caller.
        return try {
            synchronized(runLock) {
                // Re-check under the lock, because close() may have run between the unlocked check
                // and getting the lock.
                if (isDisabled) return null
                val itp = ensureInterpreter()
                val input = fillInputBuffer(jpeg)
                // Output signature:
                //   [1, N, 4] bboxes, [1, N] classes, [1, N] scores, [1] count.
                val locations = Array(1) { Array(NUM_DETECTIONS) { FloatArray(4) } }
                val classes = Array(1) { FloatArray(NUM_DETECTIONS) }
                val scores = Array(1) { FloatArray(NUM_DETECTIONS) }
                val numDetections = FloatArray(1)
                val outputs = mapOf<Int, Any>(
                    0 to locations,
                    1 to classes,
                    2 to scores,
                    3 to numDetections
                )
                // Output map keys 0..3 must follow the model's output tensor order, or the arrays
                // get the wrong data.
                itp.runForMultipleInputsOutputs(arrayOf<Any>(input), outputs)
                pickBest(classes[0], scores[0], numDetections[0])
            }
        } catch (t: Throwable) {
            // Whether initialisation or inference failed, flip the kill switch
            // and go quiet.
            isDisabled = true
            ClientLogger.warn(
                TAG,
                "classifier failed, disabling until stream restart: ${t.message}",
                t
            )
            // Drop the interpreter; any failure while closing is ignored.
            try {
                close()
            } catch (_: Throwable) {
            }
            null
        }
    }

    fun close() {
        // Mark the instance dead before tearing down the interpreter so a
        // concurrent classify() short-circuits on its `if (isDisabled) return null`
        // guard once it gets the lock.
        isDisabled = true
        synchronized(runLock) {
            try {
                interpreter?.close()
            } catch (_: Throwable) {
            }
            interpreter = null
            inputBuffer = null
        }
    }

    private fun ensureInterpreter(): Interpreter {
        interpreter?.let { return it }
        val buffer = appContext.assets.open(MODEL_ASSET).use { input ->
            val bytes = input.readBytes()
            ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
                put(bytes)
                // After put the position is at the end, so rewind lets the Interpreter see the
                // whole model.
                rewind()
            }
        }
        val labelLines = appContext.assets.open(LABELS_ASSET).bufferedReader().readLines()
        // Trimming strips trailing spaces and CR so lookups in KIND_BY_LABEL match.
        labels = labelLines.map { it.trim() }
        // CPU-only: no delegate is attached.
        val opts = Interpreter.Options().apply {
            setNumThreads(NUM_THREADS)
        }
        val newInterpreter = Interpreter(buffer, opts)
        // The interpreter is cached only after construction succeeds, so a failed build leaves it
        // null.
        interpreter = newInterpreter
        ClientLogger.warn(
            TAG,
            "interpreter initialized (${buffer.capacity()}B model, ${labels.size} labels)"
        )
        return newInterpreter
    }

    /**
     * Decode the JPEG, resize to 300x300 with filtering, and pack the pixels
     * as UINT8 RGB triplets: H x W x 3 in row-major order, raw 0..255 values.
     */
    private fun fillInputBuffer(jpeg: ByteArray): ByteBuffer {
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: error("BitmapFactory failed to decode classification frame")
        val scaled = Bitmap.createScaledBitmap(bmp, INPUT_SIZE, INPUT_SIZE, true)
        // createScaledBitmap can return the same instance when the size already matches, and
        // recycling it then would break the scaled bitmap.
        if (scaled !== bmp) bmp.recycle()

        val buf = inputBuffer ?: run {
            // 300 * 300 * 3 = 270,000 bytes, one byte per channel.
            val cap = INPUT_SIZE * INPUT_SIZE * 3
            ByteBuffer.allocateDirect(cap).order(ByteOrder.nativeOrder()).also { inputBuffer = it }
        }
        // Start writing at 0 wherever the last run left the position.
        buf.rewind()
        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        scaled.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)
        scaled.recycle()
        for (px in pixels) {
            // Pixels are packed ARGB ints: red sits in bits 16-23, green in 8-15 and blue in 0-7,
            // and alpha is dropped.
            buf.put(((px shr 16) and 0xFF).toByte())
            buf.put(((px shr 8) and 0xFF).toByte())
            buf.put((px and 0xFF).toByte())
        }
        // The puts leave the position at capacity, so rewind lets the interpreter read from byte
        // 0.
        buf.rewind()
        return buf
    }

    private fun pickBest(
        outClasses: FloatArray,
        outScores: FloatArray,
        outCount: Float
    ): Detection {
        // Walk every detected slot and keep the max score per kind bucket.
        val perKind = HashMap<String, Float>(3)
        // The count comes back as a float and is clamped before indexing, so 12.0 reads 10 slots
        // and -1.0 reads none.
        val limit = outCount.toInt().coerceAtLeast(0).coerceAtMost(NUM_DETECTIONS)
        for (i in 0 until limit) {
            val score = outScores[i]
            if (score < SCORE_THRESHOLD) continue
            // Add LABEL_OFFSET to the class id before resolving against [labels].
            // Ids outside the label list or without a kind are ignored.
            val label = labels.getOrNull(outClasses[i].toInt() + LABEL_OFFSET) ?: continue
            val kind = KIND_BY_LABEL[label] ?: continue
            val existing = perKind[kind] ?: 0f
            // Scores here are at least SCORE_THRESHOLD, so the 0f default never hides a first
            // sighting.
            if (score > existing) perKind[kind] = score
        }
        // Priority order: PERSON > CAR > ANIMAL, regardless of the scores.
        for (kind in KIND_PRIORITY) {
            val s = perKind[kind]
            // Priority wins over score: PERSON at 0.5 beats CAR at 0.9.
            if (s != null) return Detection(kind = kind, confidence = s)
        }
        return Detection(kind = KIND_OTHER, confidence = null)
    }

    private companion object {
        const val TAG = "MotionClassifier"

        const val MODEL_ASSET = "motion_classifier.tflite"
        const val LABELS_ASSET = "motion_classifier_labels.txt"

        // Model input is 300x300; the output holds up to 10 detections.
        const val INPUT_SIZE = 300
        /**
         * The output arrays are sized to this, so a model emitting a different N fails the run and
         * disables the classifier.
         */
        const val NUM_DETECTIONS = 10

        // Below this score we treat the model output as noise.
        const val SCORE_THRESHOLD = 0.45f

        const val NUM_THREADS = 3

        // Model class ids are shifted by one against the labels file.
        const val LABEL_OFFSET = 1

        // Fallback kind when no detection maps to a known bucket.
        const val KIND_OTHER = "OTHER"

        val KIND_PRIORITY = listOf("PERSON", "CAR", "ANIMAL")

        val KIND_BY_LABEL: Map<String, String> = buildMap {
            put("person", "PERSON")

            for (l in listOf("car", "truck", "bus", "motorcycle", "bicycle")) put(l, "CAR")

            for (l in listOf("cat", "dog", "bird", "horse", "sheep", "cow", "bear")) {
                put(l, "ANIMAL")
            }
        }
    }
}
