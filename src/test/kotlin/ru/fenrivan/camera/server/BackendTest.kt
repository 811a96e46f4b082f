/*
 * Each test registers with the per-instance email and uses the application's AppContainer with no
 * UI. The first checks that a request made with an expired access token still succeeds and leaves
 * both tokens replaced. The second checks ordering, one-item paging and deletion. The third
 * connects a camera and a viewer socket for one user and passes an offer, an answer and an ICE
 * candidate between them.
 */
package ru.fenrivan.camera.server

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.stubserver.StubServer

/** The app's API client, repositories and Signaling against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Container of the Robolectric application, read in setUp after the server is running.
     */
    private lateinit var app: AppContainer
    private val email = "backend${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        app = ApplicationProvider.getApplicationContext<FenrivanApplication>().container
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndRotated() = runBlocking<Unit> {
        signInWithExpiringAccessToken { app.authRepository.register(email, "secret12") }
        val before = app.tokenStorage.load()
        // An empty list also shows the call succeeded despite the expired token.
        assertEquals(emptyList<Any>(), app.deviceRepository.list())
        val after = app.tokenStorage.load()
        // Both tokens must differ, so the refresh token is rotated and not only the access token.
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
    }

    @Test
    fun devicesAndEventsAreListedNewestFirstAndDeleted() = runBlocking<Unit> {
        app.authRepository.register(email, "secret12")
        val cam = app.deviceRepository.create(CreateDeviceRequest("Прихожая"))
        assertEquals(listOf(cam.id), app.deviceRepository.list().map { it.id })
        app.deviceRepository.postMotionEvent(cam.id, PostMotionEventRequest("2026-05-01T10:00:00Z", "PERSON"))
        // The later event is posted last; a one-item page must hold it alone.
        val newest = app.deviceRepository.postMotionEvent(cam.id, PostMotionEventRequest("2026-05-01T11:00:00Z", "CAR"))
        val page = app.eventRepository.list(limit = 1)
        assertEquals(listOf(newest.id), page.events.map { it.id })
        assertEquals("Прихожая", page.events[0].cameraName)
        // True because the earlier event did not fit on the one-item page.
        assertTrue(page.hasMore)
        app.deviceRepository.delete(cam.id)
        assertEquals(emptyList<Any>(), app.deviceRepository.list())
    }

    @Test
    fun cameraAndViewerOfOneUserExchangeOfferAnswerIce() = runBlocking<Unit> {
        app.authRepository.register(email, "secret12")
        val deviceId = app.deviceRepository.create(CreateDeviceRequest("Балкон")).id
        val token = app.tokenStorage.load().accessToken!!
        val camera = Signaling(BuildConfig.WS_BASE_URL, token, deviceId, Signaling.Role.CAMERA)
        // The viewer has no device id of its own and targets the camera by deviceId when sending.
        val viewer = Signaling(BuildConfig.WS_BASE_URL, token, null, Signaling.Role.VIEWER)
        try {
            withTimeout(15_000) {
                // UNDISPATCHED runs each collector up to its first suspension at once, so it is
                // subscribed before connect and no message slips past it.
                val offer = async(start = CoroutineStart.UNDISPATCHED) { camera.inbound.filterIsInstance<Signaling.Inbound.Offer>().first() }
                val answer = async(start = CoroutineStart.UNDISPATCHED) { viewer.inbound.filterIsInstance<Signaling.Inbound.Answer>().first() }
                val ice = async(start = CoroutineStart.UNDISPATCHED) { camera.inbound.filterIsInstance<Signaling.Inbound.Ice>().first() }
                camera.connect()
                // Waiting here means the camera is authenticated on the server before the viewer
                // sends its offer.
                camera.state.first { it is Signaling.State.Authenticated }
                viewer.connect()
                viewer.send("offer", deviceId, buildJsonObject { put("sdp", JsonPrimitive("v=0 offer")) })
                val got = offer.await()
                // The offer's sender is the viewer's peerId, which the camera then uses as the
                // answer's target.
                assertEquals(viewer.peerId, got.from)
                camera.send("answer", got.from, buildJsonObject { put("sdp", JsonPrimitive("v=0 answer")) })
                // The answer must arrive marked as from the device.
                assertEquals(deviceId, answer.await().from)
                viewer.send("ice", deviceId, buildJsonObject { put("candidate", JsonPrimitive("c1")) })
                // The candidate payload must arrive unchanged.
                assertEquals(buildJsonObject { put("candidate", JsonPrimitive("c1")) }, ice.await().payload)
            }
        } finally {
            // Both sockets are closed even when the timeout or an assertion fails.
            camera.close()
            viewer.close()
        }
    }
}
