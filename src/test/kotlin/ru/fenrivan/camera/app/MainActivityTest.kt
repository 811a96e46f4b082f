/*
 * Robolectric end-to-end tests that launch MainActivity and drive its Compose UI by visible text.
 * They cover the onboarding pages on a fresh install and their absence on the next start, and
 * opening a motion alert from an intent for a logged-in user. They also check the form in which an
 * uncaught crash is written to the pending crash file, and the update dialog from an offered
 * version through a download request to postponing. Every launched scenario is tracked so that it
 * is closed after the test.
 */
package ru.fenrivan.camera.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.LogEntry
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Every launched ActivityScenario is added here, so closeActivities closes it even when an
     * assertion fails partway through.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    /**
     * Polls the semantics tree for up to 15 000 ms until at least one node shows the text;
     * onAllNodesWithText tolerates zero or several matches while polling.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun freshInstallPagesOnboardingToLoginAndTheNextStartSkipsIt() {
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        waitForText("Старый телефон — новая камера")
        // Two presses of Далее and one of Начать step through the onboarding pages to the login
        // screen, whose greeting is awaited next.
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Начать").performClick()
        waitForText("С возвращением")

        // Closing the first activity before relaunching shows that the onboarding result outlives
        // that activity.
        scenarios.removeLast().close()
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        waitForText("С возвращением")
        compose.onNodeWithText("Старый телефон — новая камера").assertDoesNotExist()
    }

    @Test
    fun alertIntentOpensMotionAlertAfterSplashForLoggedInUser() {
        StubServer.ensureRunning()
        val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
        // Registration logs the new user in, so the device and the motion event are created under
        // that account, and the nanoTime address keeps repeated runs apart.
        val eventId = runBlocking {
            app.container.authRepository.register("alert-${System.nanoTime()}@test.ru", "secret123")
            val device = app.container.api.createDevice(CreateDeviceRequest(name = "Прихожая"))
            app.container.api.postMotionEvent(device.id, PostMotionEventRequest("2026-01-01T10:00:00Z", "PERSON")).id
        }
        app.container.appPreferences.saveMonitor()
        // The intent carries the alert action and the event id; the app is expected to open that
        // event's alert after the splash.
        scenarios += ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java)
                .setAction(AlertListenerService.ACTION_OPEN_MOTION_ALERT)
                .putExtra(AlertListenerService.EXTRA_EVENT_ID, eventId),
        )
        // The alert screen of that event, with its camera's name.
        waitForText("Событие")
        waitForText("Прихожая")
    }

    @Test
    fun fatalCrashWithLineBreaksInItsMessageIsStoredAsParsableLines() {
        val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
        val pending = File(app.filesDir, "pending_crashes.jsonl")
        // Deleting the file first means every line read below comes from this crash alone.
        pending.delete()
        // The message mixes a newline, a backslash, double quotes and a CRLF, each of which must
        // be escaped for a record to stay on one line.
        val message = "first line\nsecond \\ \"quoted\"\r\nlast"
        // The default handler is called directly on the test thread instead of throwing, so the
        // process keeps running for the checks.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

        // Read back as the next start's logger reads it: one LogEntry a line.
        val json = Json { ignoreUnknownKeys = true }
        val entries = pending.readLines().filter { it.isNotBlank() }.map { json.decodeFromString(LogEntry.serializer(), it) }
        val early = entries.filter { it.tag == "EarlyHandler" }
        // The expected text is the exception's toString form, meaning class name, colon, space and
        // the unchanged message, on every EarlyHandler line.
        assertTrue(early.isNotEmpty() && early.all { it.message == "java.lang.IllegalStateException: $message" })
    }

    @Test
    fun newerServerVersionShowsUpdateDialogDownloadsItAndLaterHidesIt() {
        // The property is cleared in finally so it does not carry over to later tests running in
        // the same JVM.
        System.setProperty("fenrivan.server.latestVersionCode", "35")
        try {
            StubServer.ensureRunning()
            scenarios += ActivityScenario.launch(MainActivity::class.java)
            waitForText("Позже")
            // Version code 35 is expected to appear as version name 0.35.0 in the dialog title.
            compose.onNodeWithText("Доступна версия 0.35.0").assertExists()
            compose.onNodeWithText("Скачать").performClick()
            waitForText("0%")
            val downloads = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(DownloadManager::class.java))
            // The shadow DownloadManager counts enqueued requests; exactly one means the press of
            // Скачать started a single download.
            assertEquals(1, downloads.requestCount)
            compose.onNodeWithText("Позже").performClick()
            // Once Позже has been pressed, no node shows it any more, so the Downloading dialog
            // has closed.
            compose.onNodeWithText("Позже").assertDoesNotExist()
        } finally {
            System.clearProperty("fenrivan.server.latestVersionCode")
        }
    }
}
