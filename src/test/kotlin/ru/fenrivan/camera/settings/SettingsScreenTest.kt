/*
 * Tests the settings screen against a running StubServer. Each test first registers a fresh
 * account with one device and marks the phone as monitor. It then renders SettingsScreen with a
 * new SettingsViewModel built on the app container's repositories, drives the UI, and checks both
 * what is shown and what ends up in stored preferences or tokens. The screen's navigation lambdas
 * are captured as local flags, so a test can see which one the screen called. Waits go through
 * until, which idles Compose on every poll so coroutines resumed on the main looper get to run.
 */
package ru.fenrivan.camera.settings

import android.content.ComponentName
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.ui.settings.SettingsScreen
import ru.fenrivan.camera.ui.settings.SettingsViewModel
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    /**
     * The application's container, so the repositories, preferences and token storage the test
     * reads and writes are the same instances the screen's view model uses.
     */
    private val c = app.container

    /** waitUntil alone does not run the main looper, where the app's coroutines resume after network replies. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * nanoTime gives each test its own address, so a registration never collides with an account
     * made earlier in the same run (StubServer answers a taken e-mail with 409).
     */
    private val email = "set${System.nanoTime()}@example.org"

    /**
     * Each call builds a new view model. A fresh one reads only what was stored, so a check on its
     * state shows what was persisted, not what one instance holds in memory.
     */
    private fun vm() = SettingsViewModel(app, c.authRepository, c.deviceRepository, c.appPreferences, c.tokenStorage)

    /**
     * The order matters: the server must be up before register, which stores the tokens the device
     * request then authenticates with; saveMonitor runs last, outside runBlocking, since it is a
     * plain preference write.
     */
    private fun signUpMonitor() {
        StubServer.ensureRunning()
        runBlocking {
            c.authRepository.register(email, "secret12")
            c.deviceRepository.create(CreateDeviceRequest(name = "Кухня"))
        }
        c.appPreferences.saveMonitor()
    }

    /**
     * fetchSemanticsNodes gives an empty list instead of throwing when nothing matches, so this
     * can be polled inside until, unlike assertExists.
     */
    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileShowsAccountAndKeepsQuality() {
        signUpMonitor()
        // Only the position of each lambda matters; this test ignores all of them.
        compose.setContent { SettingsScreen(vm(), {}, {}, {}, {}, {}, {}, false) }

        // The device count comes from a network reply, hence the wait; the e-mail is then expected
        // to be shown already.
        until { hasText("Устройств: 1") }
        compose.onNodeWithText(email).assertExists()

        // performScrollTo brings the option into view first, since a click on a node outside the
        // visible area fails.
        compose.onNodeWithText(VideoQuality.HD_720.displayName).performScrollTo().performClick()
        until { hasText("Качество изменено") }
        // Read from a new view model, so this holds only if the choice was saved to preferences.
        assertEquals(VideoQuality.HD_720, vm().state.value.videoQuality)
    }

    @Test
    fun alertsToggleSwitchToCameraAndLogout() {
        signUpMonitor()
        var toRoleSelection = false
        var loggedOut = false
        // The second lambda is the logout callback and the third leads to role selection; each
        // flips its flag.
        compose.setContent { SettingsScreen(vm(), {}, { loggedOut = true }, { toRoleSelection = true }, {}, {}, {}, false) }
        val service = ComponentName(app, AlertListenerService::class.java)

        // The first toggle is "Уведомления о движении": off stops the listener, on starts it again.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        // performClick waits for Compose to go idle, so the preference write and the stopService
        // call are done by now without until.
        assertFalse(c.appPreferences.loadMotionAlertsEnabled())
        // shadowOf(app) records stopService calls; nextStoppedService takes the oldest one not yet
        // taken.
        assertEquals(service, shadowOf(app).nextStoppedService?.component)
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertEquals(service, shadowOf(app).nextStartedService?.component)

        compose.onNodeWithText("Перейти в режим камеры").performScrollTo().performClick()
        until { toRoleSelection }
        // Switching to camera mode clears the stored role, so no role is remembered after leaving
        // settings.
        assertNull(c.appPreferences.loadRole())

        compose.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        until { loggedOut }
        // Logout must clear the stored tokens, not only navigate away.
        assertFalse(c.tokenStorage.load().isLoggedIn)
    }
}
