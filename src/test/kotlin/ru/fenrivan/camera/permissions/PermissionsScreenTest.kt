package ru.fenrivan.camera.permissions

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    val compose = createComposeRule()

    // TEMP: ComponentActivity is not in the manifest.
    @get:Rule
    val chain: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(object : org.junit.rules.TestWatcher() {
        override fun starting(description: org.junit.runner.Description) {
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            org.robolectric.Shadows.shadowOf(ctx.packageManager).addActivityIfNotPresent(
                android.content.ComponentName(ctx, androidx.activity.ComponentActivity::class.java))
        }
    }).around(compose)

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
        compose.waitUntil(10_000) { done != null }

        val devices = runBlocking { container.deviceRepository.list() }
        assertEquals(listOf(done!!.first), devices.map { it.id })
        assertTrue(container.appPreferences.loadCameraDeviceId() == done!!.first)
    }
}
