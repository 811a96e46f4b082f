/*
 * Tests LocalCameraMedia on Robolectric's CameraManager, to which each test adds cameras by id and
 * facing. The first checks that frames reach a video sink at the size of the chosen quality and
 * that a front-only phone reports a front camera. The second checks that creation gives null with
 * no camera, prefers the back camera when both exist, and switches to the front one.
 */
package ru.fenrivan.camera.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.fenrivan.camera.data.storage.VideoQuality

@RunWith(RobolectricTestRunner::class)
class LocalCameraMediaTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Registers a camera with only its lens facing set; creation in these tests depends on no
     * other characteristic.
     */
    private fun addCamera(id: String, facing: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
    }

    @Test
    fun openedCameraDeliversFramesOfThePickedSizeToSinks() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val media = LocalCameraMedia.create(app, RtcEngine.init(app), VideoQuality.HD_720)!!
        // Waits for three frames, not just the first, so the size checked comes from ongoing
        // capture.
        val frames = CountDownLatch(3)
        var size = ""
        media.videoTrack.addSink { f -> size = "${f.buffer.width}x${f.buffer.height}"; frames.countDown() }
        assertTrue(frames.await(5, TimeUnit.SECONDS))
        // HD_720 must give 1280x720 frames; size holds the last frame seen.
        assertEquals("1280x720", size)
        assertTrue(media.isFrontCamera.value) // the only camera is a front one
        media.dispose()
    }

    @Test
    fun prefersBackCameraSwitchesToFrontAndNeedsACamera() {
        val engine = RtcEngine.init(app)
        // No camera has been added yet, so creation gives null instead of failing.
        assertNull(LocalCameraMedia.create(app, engine))
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        val media = LocalCameraMedia.create(app, engine)!!
        assertFalse(media.isFrontCamera.value)
        val switched = CountDownLatch(1)
        // The callback runs once the switch is done; the latch waits for it up to 5 s before the
        // facing flag is checked.
        media.switchCamera { switched.countDown() }
        assertTrue(switched.await(5, TimeUnit.SECONDS))
        assertTrue(media.isFrontCamera.value)
        media.dispose()
    }
}
