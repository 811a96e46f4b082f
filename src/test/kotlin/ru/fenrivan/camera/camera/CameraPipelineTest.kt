/*
 * Robolectric tests that push flat-colour I420 frames into the sinks of SnapshotUploader,
 * MotionDetector and ClipRecorder, then check what reaches the local StubServer or the clip
 * callback. Pass-through codecs are registered on ShadowMediaCodec before each test, and the
 * NativeYuvJpeg shadow stands behind YuvImage's JPEG encoding, so encoding runs on the host JVM.
 * Each network test registers a new account and creates a camera device for it. waitFor polls
 * every 50 ms and fails with a named message on timeout.
 */
package ru.fenrivan.camera.camera

import android.graphics.Rect
import android.graphics.YuvImage
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.clip.ClipAudioRecorder
import ru.fenrivan.camera.data.clip.ClipRecorder
import ru.fenrivan.camera.data.motion.MotionDetector
import ru.fenrivan.camera.data.snapshot.SnapshotUploader
import ru.fenrivan.stubserver.StubServer

/** Snapshots, motion events and their clips, from frames fed to the sinks to the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NativeYuvJpeg::class])
class CameraPipelineTest {
    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container
    private val clipsDir = File(app.cacheDir, "clips")

    @Before
    fun setUp() {
        // The shadow codecs copy their input, which is all a muxer needs here.
        val passThrough = ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) }
        // The same pass-through config serves the H.264 video and AAC audio MIME types.
        ShadowMediaCodec.addEncoder("video/avc", passThrough)
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough)
    }

    /**
     * Every byte of each plane is set to one value, so the frame is a flat colour; the defaults of
     * 128 for U and V give a grey whose brightness is y, at a small 64 × 48 size.
     */
    private fun frame(y: Int, u: Int = 128, v: Int = 128, w: Int = 64, h: Int = 48): VideoFrame {
        val b = JavaI420Buffer.allocate(w, h)
        listOf(b.dataY to y, b.dataU to u, b.dataV to v).forEach { (plane, value) ->
            while (plane.hasRemaining()) plane.put(value.toByte())
        }
        // Rotation is 0 and the timestamp comes from System.nanoTime.
        return VideoFrame(b, 0, System.nanoTime())
    }

    private fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun newCamera(): String = runBlocking {
        StubServer.ensureRunning()
        c.authRepository.register("cam${System.nanoTime()}@example.com", "secret-123")
        c.deviceRepository.create(CreateDeviceRequest("Кухня")).id
    }

    @Test
    fun snapshotIsAJpegOfTheFrameThatTheServerServes() {
        val deviceId = newCamera()
        val uploader = SnapshotUploader(c.deviceRepository, deviceId)
        // The only frame is delivered before start, and the test expects that frame to be the one
        // uploaded.
        uploader.sink.onFrame(frame(y = 81, u = 90, v = 240)) // red
        uploader.start()
        val http = OkHttpClient()
        val get = Request.Builder().url("${BuildConfig.API_BASE_URL}api/devices/$deviceId/snapshot")
            .header("Authorization", "Bearer ${c.tokenStorage.load().accessToken}").build()
        var jpeg: ByteArray? = null
        // Polls the snapshot endpoint with the session's bearer token; an unsuccessful response
        // leaves jpeg null and the loop tries again.
        waitFor("the snapshot") {
            http.newCall(get).execute().use { if (it.isSuccessful) jpeg = it.body!!.bytes() }
            jpeg != null
        }
        uploader.stop()
        val image = ImageIO.read(jpeg!!.inputStream())
        assertEquals(64 to 48, image.width to image.height)
        val rgb = image.getRGB(32, 24)
        // Samples the centre pixel. With the shadow's conversion, Y 81, U 90 and V 240 give R ≈ 81
        // + 1.402 × 112 ≈ 238 and B ≈ 81 + 1.772 × (−38) ≈ 14, inside the checked bounds.
        assertTrue("red expected, got ${Integer.toHexString(rgb)}", (rgb shr 16 and 0xFF) > 200 && (rgb and 0xFF) < 60)
    }

    @Test
    fun changingFramesRaiseAnEventWhoseClipIsUploadedStillFramesDoNot() {
        val deviceId = newCamera()
        // The audio recorder gets a zero-filled PCM chunk with every frame.
        val audio = ClipAudioRecorder().apply { start() }
        // Clips last 500 ms, and the callback hands each finished clip to the app's clip uploader
        // under its event id.
        val recorder = ClipRecorder(clipsDir, audio, clipMs = 500) { eventId, file, durationMs ->
            c.clipUploader.enqueue(deviceId, eventId, file, durationMs)
        }.apply { start() }
        val created = CopyOnWriteArrayList<String>()
        // The detector's callback both records the event id and starts the capture of that event's
        // clip.
        val detector = MotionDetector(c.deviceRepository, deviceId, intervalMs = 100,
            onEventCreated = { created += it; recorder.triggerCapture(it) })
        detector.start()
        // Sends the same frame to both sinks, plus a PCM chunk, every 20 ms for the given number
        // of milliseconds.
        fun feed(y: Int, ms: Long) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                val f = frame(y)
                detector.sink.onFrame(f)
                recorder.sink.onFrame(f)
                audio.onPcm(ByteArray(960), 48_000, 1)
                Thread.sleep(20)
            }
        }
        // 3 600 ms at a constant luma of 60 must create no event, and the list is checked before
        // any change.
        feed(y = 60, ms = 3_600) // warm-up, then still frames
        val events = { runBlocking { c.eventRepository.list(deviceId = deviceId).events } }
        assertEquals(emptyList<Any>(), events())
        // Jumping the luma from 60 to 200 for 1 000 ms is the change that must raise exactly one
        // event.
        feed(y = 200, ms = 1_000)
        waitFor("the motion event") { created.isNotEmpty() }
        detector.stop()
        val event = events().single()
        assertEquals(created.single(), event.id)
        // Flat frames carry no recognisable object, so the event is expected to be filed as OTHER.
        assertEquals("OTHER", event.detectedObject)
        // Waits until the server reports a clip for the event, which covers recording, muxing and
        // upload.
        waitFor("the clip on the server") { runBlocking { c.eventRepository.get(event.id).hasClip } }
        recorder.stop()
    }

    @Test
    fun clipRecorderWritesOneClipAtATimeAndStopFinishesIt() {
        val clips = CopyOnWriteArrayList<Pair<String, File>>()
        // With a clip length of 60 000 ms the clip cannot end by itself during the test, so only
        // stop can finish it.
        val recorder = ClipRecorder(clipsDir, ClipAudioRecorder(), clipMs = 60_000) { id, file, _ -> clips += id to file }
        // Called before start and expected to be ignored, since ev1 must be the only id delivered.
        recorder.triggerCapture("not-started")
        recorder.start()
        recorder.triggerCapture("ev1")
        recorder.triggerCapture("ev2") // skipped: ev1 is still recording
        repeat(10) { recorder.sink.onFrame(frame(y = 100 + it)); Thread.sleep(20) }
        recorder.stop()
        waitFor("the clip") { clips.isNotEmpty() }
        // The extra wait after the first callback lets a late second clip show up before the
        // assertion.
        Thread.sleep(200)
        assertEquals(listOf("ev1"), clips.map { it.first })
        assertEquals(File(clipsDir, "ev1.mp4"), clips[0].second)
        assertTrue(clips[0].second.length() > 0)
    }
}

/** The host has no native JPEG encoder behind YuvImage: this one encodes its NV21 picture with ImageIO. */
@Implements(YuvImage::class)
class NativeYuvJpeg {
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        // yuvData is NV21: the full Y plane followed by interleaved V and U bytes, one pair for
        // each 2 × 2 block of pixels.
        val (w, h, yuv) = Triple(real.width, real.height, real.yuvData)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val luma = yuv[y * w + x].toInt() and 0xFF
            // Gives the index of the V byte for this pixel's 2 × 2 block; for 64 × 48 at (32, 24)
            // it is 3 072 + 12 × 64 + 16 × 2 = 3 872, with U at 3 873.
            val vu = w * h + (y / 2) * w + (x / 2) * 2
            val v = (yuv[vu].toInt() and 0xFF) - 128
            val u = (yuv[vu + 1].toInt() and 0xFF) - 128
            fun c(f: Double) = f.toInt().coerceIn(0, 255)
            // Uses the common YUV-to-RGB factors; c truncates each channel and clamps it to
            // 0..255.
            image.setRGB(x, y, (c(luma + 1.402 * v) shl 16) or (c(luma - 0.344 * u - 0.714 * v) shl 8) or c(luma + 1.772 * u))
        }
        // rect and quality are not used; the whole picture is written with ImageIO's default JPEG
        // settings, and ImageIO.write's result is returned.
        return ImageIO.write(image, "jpg", stream)
    }
}
