package ru.fenrivan.camera.permissions

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.ui.permissions.PermissionsScreen
import ru.fenrivan.camera.ui.permissions.PermissionsViewModel
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val container = app.container

    private fun show(onDone: (String, String) -> Unit = { _, _ -> }) {
        val vm = PermissionsViewModel(app, container.deviceRepository, container.appPreferences)
        compose.setContent { PermissionsScreen(vm, onDone) }
    }

    @Test
    fun continueIsDisabledWithoutCameraAndMic() {
        show()
        compose.onNodeWithText("Продолжить").assertIsNotEnabled()
    }

    @Test
    fun continueWithPermissionsCreatesDeviceAndOpensCamera() {
        StubServer.ensureRunning()
        runBlocking { container.authRepository.register("cam${System.nanoTime()}@example.org", "secret12") }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        var done: Pair<String, String>? = null
        show { id, name -> done = id to name }

        compose.onNodeWithText("Продолжить").performClick()
        // The answer resumes on the main looper, which waitUntil alone does not run here.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done != null }

        val devices = runBlocking { container.deviceRepository.list() }
        assertEquals(listOf(done!!.first), devices.map { it.id })
        assertEquals(done!!.first, container.appPreferences.loadCameraDeviceId())
    }
}
