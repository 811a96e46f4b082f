/*
 * Launches MainActivity through ActivityScenario with the real container and StubServer, and
 * drives navigation only through the UI. openAsUser registers a new account and optionally saves
 * the monitor role before launch, so the first screen follows from that state. Tests walk the
 * monitor tabs and the add dialog, session expiry back to login, choosing a role and the service
 * it starts, full sign-up into camera streaming, and the viewer, device settings, subscription and
 * log-out paths. Started and stopped services are read from Robolectric's shadow application.
 */
package ru.fenrivan.camera.nav

import android.Manifest
import android.content.ComponentName
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.webrtc.CameraStreamService
import ru.fenrivan.stubserver.StubServer

/** FenrivanNavHost as MainActivity hosts it; splash picks the first screen from the saved session. */
@RunWith(RobolectricTestRunner::class)
class FenrivanNavHostTest {
    /**
     * Empty rule because the content comes from the launched activity, not from setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container
    /**
     * Compared with the components the shadow application records as started or stopped.
     */
    private val alertService = ComponentName(app, AlertListenerService::class.java)

    /**
     * Registration runs before launch so the activity starts with a stored session; with monitor
     * false no role is saved.
     */
    private fun openAsUser(monitor: Boolean) {
        StubServer.ensureRunning()
        runBlocking { c.authRepository.register("nav${System.nanoTime()}@test.ru", "secret123") }
        if (monitor) c.appPreferences.saveMonitor()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the text is not shown within 15 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    @Test
    fun monitorHomeTabsSwitchBetweenEventsAccessAndSettings() {
        openAsUser(monitor = true)
        waitForText("Мои камеры")
        compose.onNodeWithText("События").performClick()
        waitForText("Событий пока нет")
        compose.onNodeWithText("Доступ").performClick()
        // The access tab is confirmed only by the other two tabs' texts being gone.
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
        // The option text must vanish and a coming-soon message appear, so the choice closes the
        // dialog.
        compose.onNodeWithText("Ввести 6-значный код").performClick()
        waitForText("Ввод кода · скоро")
        compose.onNodeWithText("Ввести 6-значный код").assertDoesNotExist()
    }

    @Test
    fun sessionExpiryLandsOnLoginAndStopsAlertService() {
        openAsUser(monitor = true)
        waitForText("Мои камеры")
        // Expiry is raised straight on the container while the home screen is showing.
        c.notifySessionExpired()
        waitForText("С возвращением")
        compose.onNodeWithText("Мои камеры").assertDoesNotExist()
        // nextStoppedService takes the oldest recorded stop, which must be the alert service.
        assertEquals(alertService, shadowOf(app).nextStoppedService?.component)
    }

    @Test
    fun choosingMonitorWithNotificationsAllowedStartsAlertService() {
        // Granted before launch; the alert service is expected to start only with this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openAsUser(monitor = false)
        waitForText("Монитор")
        compose.onNodeWithText("Монитор").performClick()
        waitForText("Мои камеры")
        // Peeking polls without consuming the record; nextStartedService then takes it.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(alertService, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun newUserRegistersPicksTheCameraRoleAndStartsStreaming() {
        StubServer.ensureRunning()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // One back-facing camera with id 0 is registered on the shadow CameraManager so the camera
        // path can run under Robolectric.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        // Onboarding is marked shown so the launch goes straight to login.
        c.appPreferences.markOnboardingShown()
        // No openAsUser here: the account is created through the sign-up form.
        scenarios += ActivityScenario.launch(MainActivity::class.java)

        waitForText("С возвращением")
        compose.onNodeWithText("Войти через e-mail").performScrollTo().performClick()
        compose.onNodeWithText("Нет аккаунта? Зарегистрироваться").performScrollTo().performClick()
        compose.onNodeWithText("E-mail").performScrollTo().performTextInput("new${System.nanoTime()}@test.ru")
        compose.onNodeWithText("Пароль").performScrollTo().performTextInput("secret123")
        compose.onNodeWithText("Пароль ещё раз").performScrollTo().performTextInput("secret123")
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        // After registration with no saved role, the role choice is shown.
        waitForText("Монитор")

        compose.onNodeWithText("Камера").performClick()
        waitForText("Разрешения")
        compose.onNodeWithText("Продолжить").performClick()
        // This phone is now a camera on the server, and its screen streams through the service.
        waitForText("Стоп")
        // single() fails unless exactly one device exists, the one created by choosing the camera
        // role; it must be the one saved locally.
        val device = runBlocking { c.deviceRepository.list() }.single()
        assertEquals(device.id, c.appPreferences.loadCameraDeviceId())
        // The streaming service must be the recorded started service.
        assertEquals(ComponentName(app, CameraStreamService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun monitorOpensViewerDeviceSettingsSubscriptionAndLogsOut() {
        openAsUser(monitor = true)
        // Created after launch, so the wait below also covers home reloading it.
        runBlocking { c.deviceRepository.create(CreateDeviceRequest(name = "Кухня")) }
        waitForText("Кухня")
        compose.onNodeWithText("Кухня").performClick()
        // No camera socket is connected for this device, so the viewer shows it offline.
        waitForText("Камера оффлайн")
        compose.onNodeWithContentDescription("Назад").performClick()

        waitForText("Мои камеры")
        // There is just one device, so one menu button matches.
        compose.onNodeWithContentDescription("Меню камеры").performClick()
        compose.onNodeWithText("Настройки").performClick()
        waitForText("Удалить камеру")
        compose.onNodeWithContentDescription("Назад").performClick()

        waitForText("Мои камеры")
        compose.onNodeWithText("Профиль").performClick()
        compose.onNodeWithText("Подписка").performClick()
        waitForText("Ваш тариф")
        // Back from the subscription screen returns to the profile tab, where log-out leads to
        // login.
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Выйти из аккаунта")
        compose.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        waitForText("С возвращением")
    }
}
