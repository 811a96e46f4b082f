/*
 * Holds two PeerSession tests. The first runs a viewer session and a camera session of one account
 * in the same process, each on its own Signaling connection to StubServer. Coroutines forward
 * every inbound message into the sessions, and the test checks that both ends reach Connected,
 * that the viewer gets remote video, and that its states come in the expected order. The second
 * test uses a bare socket server that completes the WebSocket handshake and then stays silent, and
 * checks that Signaling opens a new connection without outside help.
 */
package ru.fenrivan.camera.webrtc

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        // Both sockets sign in with this one access token, as the same user.
        val token = c.authRepository.register("peer${System.nanoTime()}@example.com", "secret-123").access
        val device = c.deviceRepository.create(CreateDeviceRequest("Прихожая"))
        val turn = c.deviceRepository.turnCredentials()
        val engine = RtcEngine.get()

        val camSig = Signaling(BuildConfig.WS_BASE_URL, token, device.id, Signaling.Role.CAMERA)
        // The viewer gives no device id; the camera learns the viewer's id from the offer's from
        // field.
        val viewSig = Signaling(BuildConfig.WS_BASE_URL, token, null, Signaling.Role.VIEWER)
        val remoteVideo = CompletableDeferred<VideoTrack>()
        val viewer = PeerSession(app, engine, viewSig, Signaling.Role.VIEWER, device.id, turn,
            onRemoteVideoTrack = { remoteVideo.complete(it) })
        val viewerStates = CopyOnWriteArrayList<PeerSession.State>()
        val scope = CoroutineScope(Dispatchers.IO)
        // Unconfined and UNDISPATCHED subscribe before start, so the initial Idle state is
        // recorded and every later state is caught in order.
        scope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { viewer.state.collect { viewerStates += it } }
        val camera = CompletableDeferred<PeerSession>()
        // The camera answers whoever sends the offer, as the camera screen does.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            camSig.inbound.collect { msg ->
                if (msg is Signaling.Inbound.Offer && !camera.isCompleted) {
                    camera.complete(PeerSession(app, engine, camSig, Signaling.Role.CAMERA, msg.from, turn).apply { start() })
                }
                // The offer that created the session is handed to it too, as are all later
                // messages; anything arriving before the first offer is dropped.
                if (camera.isCompleted) camera.await().handleSignaling(msg)
            }
        }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { viewSig.inbound.collect { viewer.handleSignaling(it) } }
        camSig.connect()
        // The camera is authenticated before the viewer connects, so the viewer's offer finds it
        // online.
        withTimeout(10_000) { camSig.state.first { it is Signaling.State.Authenticated } }
        viewSig.connect()
        viewer.start()

        // One 10 s budget covers both sessions reaching Connected and the remote track arriving.
        withTimeout(10_000) {
            viewer.state.first { it == PeerSession.State.Connected }
            camera.await().state.first { it == PeerSession.State.Connected }
            remoteVideo.await()
        }
        // ICE checking on the first connect is no reconnect.
        assertEquals(listOf(PeerSession.State.Idle, PeerSession.State.Connecting, PeerSession.State.Connected), viewerStates)
        viewer.dispose()
        camera.await().dispose()
        scope.cancel()
        camSig.close()
        viewSig.close()
    }

    @Test
    fun relayThatGoesSilentIsNoticedAndConnectedAgain() {
        // Completes the WebSocket handshake, then never answers, as a route dropped without a close would.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val accepted = LinkedBlockingQueue<Socket>()
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the server socket is closed, which ends this loop and the
                // thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // Reads request lines only up to the key header; the rest of the request is never
                // read.
                val key = socket.getInputStream().bufferedReader().lineSequence()
                    .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
                // The accept value is Base64 of the SHA-1 of the key joined with the fixed GUID
                // that the WebSocket standard defines.
                val sha1 = MessageDigest.getInstance("SHA-1").digest("${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".toByteArray())
                socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: ${Base64.getEncoder().encodeToString(sha1)}\r\n\r\n").toByteArray())
                // Each handshaken socket is queued, so the test can count connections.
                accepted += socket
            }
        }
        val sig = Signaling("ws://127.0.0.1:${server.localPort}/", "token", null, Signaling.Role.VIEWER)
        sig.connect()
        // The first connection is accepted and handshaken.
        assertNotNull(accepted.poll(10, TimeUnit.SECONDS))
        // AuthPending: the socket is open but no auth reply ever comes.
        runBlocking { withTimeout(10_000) { sig.state.first { it == Signaling.State.AuthPending } } }
        // No pong comes back: the client drops the socket and opens a new one.
        assertNotNull(accepted.poll(45, TimeUnit.SECONDS))
        sig.close()
        // Closing the server makes accept throw, which stops the daemon thread.
        server.close()
    }
}
