/*
 * Drives ViewerScreen end to end against StubServer. setUp registers an account, creates one
 * device and adds a back camera to Robolectric's CameraManager. connectCamera plays that device's
 * camera over a real Signaling socket with the app's PeerSession: it answers offers, relays ICE
 * and records the quality presets it is sent. The tests render the screen and wait on its status
 * texts, or on ViewerViewModel state read through the activity's ViewModelProvider. One test
 * instead builds the view model directly to check that stopping during start leaves no trace.
 */
package ru.fenrivan.camera.viewer

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.server.signInWithExpiringAccessToken
import ru.fenrivan.camera.ui.viewer.ViewerScreen
import ru.fenrivan.camera.ui.viewer.ViewerUiState
import ru.fenrivan.camera.ui.viewer.ViewerViewModel
import ru.fenrivan.camera.webrtc.PeerSession
import ru.fenrivan.camera.webrtc.RtcEngine
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ViewerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container

    /** waitUntil alone does not run the main looper, where the app's coroutines resume after network replies. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Set in setUp, since every test registers its own account and device before it runs.
     */
    private lateinit var deviceId: String
    private val email = "view${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        deviceId = runBlocking {
            c.authRepository.register(email, "secret12")
            c.deviceRepository.create(CreateDeviceRequest(name = "Кухня")).id
        }
        c.appPreferences.saveMonitor()
        // The camera side opens this phone's (stand-in) back camera.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Camera id "0", back-facing, is what the camera side opens when its session starts.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
    }

    /** Quality presets that the camera received as set-quality. */
    private val qualities = CopyOnWriteArrayList<String>()

    /** The same user's camera, driven through the app's Signaling and PeerSession: answers every offer. */
    private fun connectCamera(sessions: MutableList<PeerSession> = CopyOnWriteArrayList()): Signaling {
        // The camera side needs TURN credentials before any session exists; they are fetched with
        // the access token setUp stored.
        val turn = runBlocking { c.deviceRepository.turnCredentials() }
        // The camera uses the same account's access token plus the device id and the CAMERA role;
        // !! fails if no one is logged in.
        val sig = Signaling(BuildConfig.WS_BASE_URL, c.tokenStorage.load().accessToken!!, deviceId, Signaling.Role.CAMERA)
        sig.connect()
        // Collection runs on IO, off the main looper, so the camera keeps answering while the test
        // thread is busy in Compose waits.
        CoroutineScope(Dispatchers.IO).launch {
            sig.inbound.collect { msg ->
                // Like the app's camera, a preset counts only from a viewer it has a session with.
                if (msg is Signaling.Inbound.SetQuality && sessions.any { it.remoteDeviceId == msg.from }) qualities += msg.quality
                // Only offers and ICE candidates reach a session; any other message ends this
                // lambda here, after the preset check above.
                val from = (msg as? Signaling.Inbound.Offer)?.from ?: (msg as? Signaling.Inbound.Ice)?.from ?: return@collect
                // One session per viewer device id: the first offer or candidate from a new id
                // creates and starts it, later ones reuse it.
                val session = sessions.firstOrNull { it.remoteDeviceId == from }
                    ?: PeerSession(
                        appContext = app, engine = RtcEngine.get(), signaling = sig,
                        role = Signaling.Role.CAMERA, remoteDeviceId = from, turn = turn,
                    ).also { sessions += it; it.start() }
                session.handleSignaling(msg)
            }
        }
        // Waits up to 10 s for the server to authenticate the camera, so a viewer opened
        // afterwards finds it online.
        runBlocking { withTimeout(10_000) { sig.state.first { it is Signaling.State.Authenticated } } }
        return sig
    }

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the ViewerViewModel that the activity's ViewModelProvider holds, and takes a snapshot
     * of its state.
     */
    private fun viewer() = ViewModelProvider(compose.activity)[ViewerViewModel::class.java].state.value

    @Test
    fun liveViewConnectsSendsQualityAndTalksWhileHeld() {
        val cameraSessions = CopyOnWriteArrayList<PeerSession>()
        connectCamera(cameraSessions)
        // Push-to-talk needs the microphone permission; it is granted before the screen asks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The preset is stored before the screen opens, so it is the one sent once the connection
        // is made.
        c.appPreferences.saveVideoQuality(VideoQuality.HD_720)
        compose.setContent { ViewerScreen(deviceId) {} }

        // The viewer's offer got the camera's answer: both ends connected, the remote video is shown.
        until { hasText("Подключено") }
        // single() also fails if the camera side made more than one session for this viewer.
        assertEquals(PeerSession.State.Connected, cameraSessions.single().state.value)
        assertNotNull(viewer().remoteTrack)
        // The quality chosen in settings reaches the camera once connected, and so does a change.
        until { qualities == listOf("HD_720") }
        // The stored preference is changed while connected; the new preset must reach the camera
        // without reopening the screen.
        c.appPreferences.saveVideoQuality(VideoQuality.SD_360)
        until { qualities == listOf("HD_720", "SD_360") }

        // Holding the button renegotiates with audio; the release ends talking.
        val ptt = compose.onNodeWithContentDescription("Говорить")
        // down and up are separate inputs so the talking state can be checked while the button is
        // held.
        ptt.performTouchInput { down(center) }
        until { viewer().pttTalking }
        ptt.performTouchInput { up() }
        until { !viewer().pttTalking }
    }

    @Test
    fun offlineCameraLeavesOnlyAfterGracePeriod() {
        var left = false
        // A var, since the camera side is replaced by a second connection later on.
        var camera = connectCamera()
        compose.setContent { ViewerScreen(deviceId) { left = true } }
        until { hasText("Подключено") }

        // Back within the grace period: the viewer stays and connects again.
        camera.close()
        until { hasText("Камера оффлайн") }
        camera = connectCamera()
        until { !hasText("Камера оффлайн") }
        // idleFor moves the main looper's clock 4 s ahead without real waiting; with the camera
        // back online, this must not make the viewer leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        compose.waitForIdle()
        assertFalse(left)

        // Close the camera again, but this time leave it offline.
        camera.close()
        until { hasText("Камера оффлайн") }
        // The same 4 s with the camera still offline must end with the leave callback being
        // called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        until { left }
    }

    @Test
    fun viewerOpenedAfterTheAccessTokenExpiredConnectsAndStaysLoggedIn() {
        connectCamera()
        // Login happens while issued access tokens live 1 s, and the helper then sleeps 1.2 s, so
        // the stored token has expired before the screen opens.
        signInWithExpiringAccessToken { runBlocking { c.authRepository.login(email, "secret12") } }
        val expired = c.tokenStorage.load().accessToken
        compose.setContent { ViewerScreen(deviceId) {} }

        // Connecting needs authorized requests, so the screen only reaches this state if it gets a
        // new access token on its own.
        until { hasText("Подключено") }
        assertNotNull(c.tokenStorage.load().accessToken)
        // A stored token that is present and differs from the expired one shows the refresh was
        // saved, so the user stays logged in.
        assertNotEquals(expired, c.tokenStorage.load().accessToken)
    }

    @Test
    fun leavingWhileTurnCredentialsAreFetchedOpensNoSignaling() {
        // Built without the screen so that start and stop can be called back to back.
        val vm = ViewerViewModel(app, deviceId, c.deviceRepository, c.tokenStorage, c.appPreferences)
        vm.start()
        vm.stop()
        // Time for a late start to come back with the credentials and open signaling.
        repeat(100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // The whole state must equal the default with only the status changed; anything a late
        // start set would break the equality.
        assertEquals(ViewerUiState(statusText = "Остановлено"), vm.state.value)
    }
}
