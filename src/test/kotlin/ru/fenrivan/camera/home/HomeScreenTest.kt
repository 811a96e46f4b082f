/*
 * Tests HomeScreen and HomeViewModel against StubServer, registering a fresh user per test. Tests
 * make a device show as online by connecting a camera-role Signaling socket for it and waiting for
 * authentication before the screen loads. Coverage spans presence labels, snapshot thumbnails,
 * opening a camera, the saved layout choice, deletion through a card menu, the empty state with
 * pull-to-refresh, and loading after the access token has expired.
 */
package ru.fenrivan.camera.home

import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.HomeLayout
import ru.fenrivan.camera.server.signInWithExpiringAccessToken
import ru.fenrivan.camera.ui.home.HomeScreen
import ru.fenrivan.camera.ui.home.HomeViewModel
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.stubserver.StubServer

/**
 * Native graphics so createBitmap and JPEG compression produce real image bytes for the snapshot
 * upload.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container
    /**
     * JUnit creates a new instance per test, so each test gets its own account; the expiry test
     * logs in again with it.
     */
    private val email = "home${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        runBlocking { c.authRepository.register(email, "secret12") }
    }

    /**
     * A fresh view model over the shared container; two of them read the same stored preferences
     * independently.
     */
    private fun newVm() = HomeViewModel(app, c.deviceRepository, c.authRepository, c.tokenStorage, c.appPreferences)

    /**
     * The open callback defaults to a no-op; the container's snapshot loader is passed so
     * thumbnails load through it.
     */
    private fun show(vm: HomeViewModel, onOpen: (String) -> Unit = {}) =
        compose.setContent { HomeScreen(vm, onOpen, {}, snapshotImageLoader = c.snapshotImageLoader) }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsDevicesWithPresenceAndThumbnailThenOpensSwitchesAndDeletes() {
        // Only the first device gets a snapshot and a connected camera, so each presence and
        // thumbnail check has one expected device.
        val (kitchen, garage) = runBlocking {
            c.deviceRepository.create(CreateDeviceRequest(name = "Кухня")).id to
                c.deviceRepository.create(CreateDeviceRequest(name = "Гараж")).id
        }
        // An 8x6 bitmap compressed as JPEG at quality 80 gives a small valid image to upload.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        runBlocking { c.deviceRepository.uploadSnapshot(kitchen, jpeg) }
        val camera = Signaling(BuildConfig.WS_BASE_URL, c.tokenStorage.load().accessToken!!, kitchen, Signaling.Role.CAMERA)
        camera.connect()
        runBlocking { withTimeout(10_000) { camera.state.first { it is Signaling.State.Authenticated } } }

        var opened: String? = null
        val vm = newVm()
        show(vm) { opened = it }
        // Both labels at once: the kitchen device online, the garage one offline.
        compose.waitUntil(10_000) { shown("В сети") && shown("Не в сети") }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Снимок Кухня").fetchSemanticsNodes().isNotEmpty() }
        // No snapshot was uploaded for the garage, so it must have no thumbnail.
        assertEquals(0, compose.onAllNodesWithContentDescription("Снимок Гараж").fetchSemanticsNodes().size)
        // The connected camera is the online one.
        assertEquals(setOf(kitchen), vm.state.value.onlineDeviceIds)
        compose.onNodeWithText("Кухня").performClick()
        assertEquals(kitchen, opened)

        // The layout choice is saved: a new view model (an app restart) starts with it.
        compose.onNodeWithContentDescription("Список").performClick()
        assertEquals(HomeLayout.LIST, newVm().state.value.layout)

        // Each card has its own menu button, so the one inside the garage card is picked by its
        // ancestor text.
        compose.onNode(hasContentDescription("Меню камеры") and hasAnyAncestor(hasText("Гараж"))).performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { !shown("Гараж") }
        // Only the kitchen device must remain on the server.
        assertEquals(listOf(kitchen), runBlocking { c.deviceRepository.list() }.map { it.id })
        camera.close()
    }

    @Test
    fun emptyAccountShowsEmptyStateAndPullToRefreshReloads() {
        show(newVm())
        compose.waitUntil(10_000) { shown("Камер пока нет") }
        // Created after the empty state is shown, so only a reload can bring it on screen.
        runBlocking { c.deviceRepository.create(CreateDeviceRequest(name = "Дача")) }
        // The drag starts at the empty-state text and pulls 1200 px down to trigger
        // pull-to-refresh.
        compose.onNodeWithText("Камер пока нет").performTouchInput { swipeDown(startY = centerY, endY = centerY + 1200f) }
        compose.waitUntil(10_000) { shown("Дача") }
    }

    @Test
    fun homeOpenedAfterTheAccessTokenExpiredShowsPresenceAndStaysLoggedIn() {
        val kitchen = runBlocking { c.deviceRepository.create(CreateDeviceRequest(name = "Кухня")).id }
        val camera = Signaling(BuildConfig.WS_BASE_URL, c.tokenStorage.load().accessToken!!, kitchen, Signaling.Role.CAMERA)
        camera.connect()
        runBlocking { withTimeout(10_000) { camera.state.first { it is Signaling.State.Authenticated } } }
        // Role saved first so the test can check below that it survives the token refresh.
        c.appPreferences.saveMonitor()
        // Logs in again inside signInWithExpiringAccessToken; the token stored afterwards is kept
        // to compare with the one after loading.
        signInWithExpiringAccessToken { runBlocking { c.authRepository.login(email, "secret12") } }
        val expired = c.tokenStorage.load().accessToken
        show(newVm())

        // Presence appearing shows the load succeeded despite the old token.
        compose.waitUntil(10_000) { shown("В сети") }
        assertNotNull(c.tokenStorage.load().accessToken)
        // A different, non-null token shows it was replaced, and the kept monitor role shows the
        // user was not logged out.
        assertNotEquals(expired, c.tokenStorage.load().accessToken)
        assertEquals(DeviceRole.MONITOR, c.appPreferences.loadRole())
        camera.close()
    }
}
