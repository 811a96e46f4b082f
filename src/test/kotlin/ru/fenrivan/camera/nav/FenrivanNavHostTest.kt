package ru.fenrivan.camera.nav

import android.Manifest
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.stubserver.StubServer

/** FenrivanNavHost as MainActivity hosts it; splash picks the first screen from the saved session. */
@RunWith(RobolectricTestRunner::class)
class FenrivanNavHostTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container
    private val alertService = ComponentName(app, AlertListenerService::class.java)

    private fun openAsUser(monitor: Boolean) {
        StubServer.ensureRunning()
        runBlocking { c.authRepository.register("nav${System.nanoTime()}@test.ru", "secret123") }
        if (monitor) c.appPreferences.saveMonitor()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    @Test
    fun monitorHomeTabsSwitchBetweenEventsAccessAndSettings() {
        openAsUser(monitor = true)
        waitForText("Мои камеры")
        compose.onNodeWithText("События").performClick()
        waitForText("Событий пока нет")
        compose.onNodeWithText("Доступ").performClick()
        compose.waitUntil(15_000) { !shown("Событий пока нет") && !shown("Мои камеры") }
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Выйти из аккаунта")
        compose.onNodeWithText("Главная").performClick()
        waitForText("Мои камеры")
    }

    @Test
    fun addButtonOfATabOpensTheDialogWhoseOptionsReportComingSoon() {
        openAsUser(monitor = true)
        waitForText("Мои камеры")
        compose.onNodeWithText("Доступ").performClick()
        compose.waitUntil(15_000) { !shown("Мои камеры") }
        compose.onNodeWithContentDescription("Добавить камеру").performClick()
        compose.onNodeWithText("Ввести 6-значный код").performClick()
        waitForText("Ввод кода · скоро")
        compose.onNodeWithText("Ввести 6-значный код").assertDoesNotExist()
    }

    @Test
    fun sessionExpiryLandsOnLoginAndStopsAlertService() {
        openAsUser(monitor = true)
        waitForText("Мои камеры")
        c.notifySessionExpired()
        waitForText("С возвращением")
        compose.onNodeWithText("Мои камеры").assertDoesNotExist()
        assertEquals(alertService, shadowOf(app).nextStoppedService?.component)
    }

    @Test
    fun choosingMonitorWithNotificationsAllowedStartsAlertService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openAsUser(monitor = false)
        waitForText("Монитор")
        compose.onNodeWithText("Монитор").performClick()
        waitForText("Мои камеры")
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(alertService, shadowOf(app).nextStartedService.component)
    }
}
