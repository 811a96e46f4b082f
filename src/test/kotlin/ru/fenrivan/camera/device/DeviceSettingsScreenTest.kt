/*
 * Drives DeviceSettingsScreen under Robolectric against StubServer, using the real app container
 * for setup and checks. setUp registers a fresh user, creates a device on the server and saves it
 * locally as this phone's camera, so the screen edits that device. The main test opens a
 * camera-role Signaling socket for the device and waits for it to authenticate before showing the
 * screen, so settings the screen sends can be caught as a pushed message. It then checks the
 * server copy, the local rename and deletion. The second test uses an id the server does not know,
 * so deletion fails.
 */
package ru.fenrivan.camera.device

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.settingsBoolean
import ru.fenrivan.camera.data.api.dto.settingsInt
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.ui.device.DeviceSettingsScreen
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The application's container; the test calls its repositories and preferences directly to
     * prepare and verify state.
     */
    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container

    /** waitUntil alone does not run the main looper, where the app's coroutines resume after network replies. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Id of the device created in setUp; lateinit because it exists only after the network calls
     * there.
     */
    private lateinit var deviceId: String

    /** A signed-up user whose own phone is the camera [deviceId]. */
    @Before
    fun setUp() {
        // Must run before any repository call, since register and create below go over the network
        // to it.
        StubServer.ensureRunning()
        deviceId = runBlocking {
            // A nanoTime-based email gives each test a new account, so registering does not
            // collide with an earlier user on the same server.
            c.authRepository.register("dev${System.nanoTime()}@example.org", "secret12")
            c.deviceRepository.create(CreateDeviceRequest(name = "Кухня")).id
        }
        // Stores the new device as this phone's camera; the main test later checks that the rename
        // updates this stored name.
        c.appPreferences.saveCamera(deviceId, "Кухня")
    }

    /**
     * Hosts the screen with a no-op first callback; onDeleted lets each test record whether
     * deletion was reported.
     */
    private fun show(id: String, onDeleted: () -> Unit) =
        compose.setContent { DeviceSettingsScreen(id, {}, onDeleted) }

    @Test
    fun editsReachServerAndCameraThenDeleteRemovesDevice() {
        // The camera's own socket, which the server pushes device_settings to.
        val camera = Signaling(BuildConfig.WS_BASE_URL, c.tokenStorage.load().accessToken!!, deviceId, Signaling.Role.CAMERA)
        // Connecting here, and waiting for Authenticated below, means the socket is already on the
        // server when the screen sends settings.
        camera.connect()
        // Collection starts on IO at once and runs while the UI steps happen on the test thread;
        // it skips any push whose clip audio flag is not false.
        val pushed = CoroutineScope(Dispatchers.IO).async {
            camera.inbound.filterIsInstance<Signaling.Inbound.DeviceSettings>()
                .first { it.settings.settingsBoolean("clipAudioEnabled") == false }
        }
        // Bounded at 10 seconds so a socket that never authenticates fails the test instead of
        // hanging it.
        runBlocking { withTimeout(10_000) { camera.state.first { it is Signaling.State.Authenticated } } }
        // Flips only if the screen calls onDeleted.
        var deleted = false
        show(deviceId) { deleted = true }

        // The slider move is debounced; the clip toggle sends at once, carrying both values.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // await rethrows if the collector failed; the timeout bounds the wait for the push.
        val settings = runBlocking { withTimeout(10_000) { pushed.await() } }.settings
        assertEquals(8, settings.settingsInt("motionSensitivity"))
        // Reads the device back from the server, so the settings are shown to be stored and not
        // only relayed to the socket.
        val stored = runBlocking { c.deviceRepository.get(deviceId)!!.settings!! }
        assertEquals(8, stored.settingsInt("motionSensitivity"))
        assertEquals(false, stored.settingsBoolean("clipAudioEnabled"))
        // Closed once the push is checked; the rest of the test does not use the socket.
        camera.close()

        // The name field is the only node with a set-text action; its new text is saved by the
        // button pressed next.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Прихожая")
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals("Прихожая", c.appPreferences.loadCameraDeviceName())

        // The messages shown at the bottom go away before the delete button there is pressed.
        until { listOf("Имя сохранено", "Сохранено").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
        compose.onNodeWithText("Удалить камеру").performScrollTo().performClick()
        // onDeleted is the signal that deletion finished; the server list and role are checked
        // only after it.
        until { deleted }
        // The account had just this one device, so the list must be empty.
        assertEquals(emptyList<String>(), runBlocking { c.deviceRepository.list() }.map { it.id })
        // Deleting this phone's own camera must leave it in the monitor role.
        assertEquals(DeviceRole.MONITOR, c.appPreferences.loadRole())
    }

    @Test
    fun failedDeleteShowsErrorAndStays() {
        var deleted = false
        // No server device has this id, so the delete request fails.
        show("no-such-device") { deleted = true }
        compose.onNodeWithText("Удалить камеру").performScrollTo().performClick()
        // Waits for the error text; onDeleted must then still be uncalled, so the screen stays.
        until { compose.onAllNodesWithText("Не удалось удалить камеру").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(deleted)
    }
}
