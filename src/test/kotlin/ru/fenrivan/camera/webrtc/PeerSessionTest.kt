package ru.fenrivan.camera.webrtc

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.VideoTrack
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PeerSessionTest {

    @Test
    fun viewerAndCameraReachConnectedThroughSignaling() = runBlocking {
        StubServer.ensureRunning()
        val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        val c = app.container
        val token = c.authRepository.register("peer${System.nanoTime()}@example.com", "secret-123").access
        val device = c.deviceRepository.create(CreateDeviceRequest("Прихожая"))
        val turn = c.deviceRepository.turnCredentials()
        val engine = RtcEngine.get()

        val camSig = Signaling(BuildConfig.WS_BASE_URL, token, device.id, Signaling.Role.CAMERA)
        val viewSig = Signaling(BuildConfig.WS_BASE_URL, token, null, Signaling.Role.VIEWER)
        val remoteVideo = CompletableDeferred<VideoTrack>()
        val viewer = PeerSession(app, engine, viewSig, Signaling.Role.VIEWER, device.id, turn,
            onRemoteVideoTrack = { remoteVideo.complete(it) })
        val camera = CompletableDeferred<PeerSession>()
        val scope = CoroutineScope(Dispatchers.IO)
        // The camera answers whoever sends the offer, as the camera screen does.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            camSig.inbound.collect { msg ->
                if (msg is Signaling.Inbound.Offer && !camera.isCompleted) {
                    camera.complete(PeerSession(app, engine, camSig, Signaling.Role.CAMERA, msg.from, turn).apply { start() })
                }
                if (camera.isCompleted) camera.await().handleSignaling(msg)
            }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { viewSig.inbound.collect { viewer.handleSignaling(it) } }
        camSig.connect()
        withTimeout(10_000) { camSig.state.first { it is Signaling.State.Authenticated } }
        viewSig.connect()
        viewer.start()

        withTimeout(10_000) {
            viewer.state.first { it == PeerSession.State.Connected }
            camera.await().state.first { it == PeerSession.State.Connected }
            remoteVideo.await()
        }
        viewer.dispose()
        camera.await().dispose()
        scope.cancel()
        camSig.close()
        viewSig.close()
    }
}
