/*
 * Robolectric tests for CameraViewModel, the streaming side. A back-facing camera is registered
 * with the shadow CameraManager, a new account and device are created on the StubServer, and a
 * viewer is simulated with the app's own Signaling and PeerSession. The tests follow the status
 * text and streaming flag through waiting, streaming, a failed session and stopping. They also
 * check that a quality sent over signaling and a sensitivity patched through the API reach the
 * view model and the preferences. waitFor idles the main looper between checks, so work posted
 * there runs.
 */
package ru.fenrivan.camera.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.ui.camera.CameraUiState
import ru.fenrivan.camera.ui.camera.CameraViewModel
import ru.fenrivan.camera.webrtc.PeerSession
import ru.fenrivan.camera.webrtc.RtcEngine
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private lateinit var token: String
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        // Camera "0" with a back-facing lens is added so the view model has a camera to open.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        runBlocking {
            // The access token is kept for the simulated viewer's signaling connection.
            token = c.authRepository.register("vm${System.nanoTime()}@example.com", "secret-123").access
            deviceId = c.deviceRepository.create(CreateDeviceRequest("Гараж")).id
        }
    }

    /**
     * Built with the device id and the name used when the device was created, and started at once.
     */
    private fun startedCamera() =
        CameraViewModel(app, deviceId, "Гараж", c.deviceRepository, c.tokenStorage, c.appPreferences, c.clipUploader)
            .also { it.start() }

    /** A viewer driven through the app's Signaling and PeerSession: it sends its offer at once. */
    private inner class Viewer {
        val sig = Signaling(BuildConfig.WS_BASE_URL, token, null, Signaling.Role.VIEWER)
        /**
         * TURN credentials are fetched once, blocking, before the session is built.
         */
        val session = PeerSession(app, RtcEngine.get(), sig, Signaling.Role.VIEWER, deviceId, runBlocking { c.deviceRepository.turnCredentials() })
        private val scope = CoroutineScope(Dispatchers.IO)

        init {
            // The collector is launched before connect, so it is already listening when signaling
            // messages arrive, and each message goes to the session.
            scope.launch { sig.inbound.collect { session.handleSignaling(it) } }
            sig.connect()
            session.start()
        }

        /**
         * The session is disposed before the collector is cancelled and signaling closed; the
         * camera is expected to notice the departure and return to waiting.
         */
        fun leave() {
            session.dispose()
            scope.cancel()
            sig.close()
        }
    }

    @Test
    fun cameraAnswersAViewersOfferAndFollowsPushedSettings() {
        val vm = startedCamera()
        // A preview track exists right after start, before any viewer connects.
        assertNotNull(vm.state.value.previewTrack)
        waitFor("the signaling status") { vm.state.value.status == "Ожидание зрителя" }

        val viewer = Viewer()
        // Both sides must agree: the camera reports streaming and the viewer's peer session is
        // Connected.
        waitFor("the stream") { vm.state.value.isStreaming && viewer.session.state.value == PeerSession.State.Connected }
        assertEquals("Стрим активен", vm.state.value.status)
        // The viewer asks for SD_360 over signaling, addressed to the camera's device id.
        viewer.sig.send("set-quality", deviceId, buildJsonObject { put("quality", JsonPrimitive("SD_360")) })
        waitFor("the viewer's quality") { vm.videoQuality == VideoQuality.SD_360 }

        // Sensitivity changes through the REST API, not signaling; the camera is expected to store
        // the pushed value in its preferences for this device.
        runBlocking { c.deviceRepository.patchSettings(deviceId, buildJsonObject { put("motionSensitivity", JsonPrimitive(9)) }) }
        waitFor("the pushed sensitivity") { c.appPreferences.loadMotionSensitivity(deviceId) == 9 }

        // The viewer leaves: the camera waits for the next one.
        viewer.leave()
        waitFor("the viewer to leave") { !vm.state.value.isStreaming && vm.state.value.status == "Ожидание зрителя" }

        vm.stop()
        assertEquals("Остановлено", vm.state.value.status)
    }

    @Test
    fun aFailedViewerSessionGivesWayToTheNextViewersOffer() {
        val vm = startedCamera()
        waitFor("the signaling status") { vm.state.value.status == "Ожидание зрителя" }
        // A viewer whose offer can't be applied leaves the camera's session failed; it stays online.
        val brokenSig = Signaling(BuildConfig.WS_BASE_URL, token, null, Signaling.Role.VIEWER)
        brokenSig.connect()
        // Waits up to 10 000 ms for authentication, so the offer is not sent before the server
        // accepts the connection.
        runBlocking { withTimeout(10_000) { brokenSig.state.first { it is Signaling.State.Authenticated } } }
        // An offer with an empty SDP, which the camera cannot apply.
        brokenSig.send("offer", deviceId, buildJsonObject { put("type", JsonPrimitive("offer")); put("sdp", JsonPrimitive("")) })
        // The camera reports a status starting with Ошибка but keeps signaling, so a later viewer
        // can still connect.
        waitFor("the failed session") { vm.state.value.status.startsWith("Ошибка") }

        val viewer = Viewer()
        waitFor("the next viewer's stream") { vm.state.value.isStreaming && viewer.session.state.value == PeerSession.State.Connected }
        viewer.leave()
        brokenSig.close()
        vm.stop()
    }

    @Test
    fun stopWhileTurnCredentialsAreFetchedOpensNoSignaling() {
        val vm = startedCamera()
        // stop comes immediately, while start's request for TURN credentials may still be in
        // flight.
        vm.stop()
        // Time for a late start to come back with the credentials and open signaling.
        repeat(100) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // The whole state must equal a fresh CameraUiState carrying only the stopped status, so no
        // track, streaming flag or other field was set after stop.
        assertEquals(CameraUiState(status = "Остановлено"), vm.state.value)
    }
}
