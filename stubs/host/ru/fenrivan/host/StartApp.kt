// Stand-in for the phone that hosts the app: Robolectric plays the device. It starts the stand-in
// backend, adds a back and a front camera to the host's CameraManager, launches MainActivity through
// the manifest's FenrivanApplication, waits for the first screen, prints the texts on it and saves a
// screenshot to target/start-screen.png. Run by tools/start.sh (not part of the test suite).
package ru.fenrivan.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    init {
        StubServer.ensureRunning()
        val manager = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(Context.CAMERA_SERVICE) as CameraManager
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)
            .forEach { (id, facing) ->
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(manager).addCamera(id, characteristics)
            }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val hasText = SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().size > 1 }
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        println("== On screen:")
        compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println("  " + node.config[SemanticsProperties.Text].joinToString(" "))
        }
        val png = File("target/start-screen.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${png.absolutePath}")
    }
}
