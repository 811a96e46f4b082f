/*
 * Checks end to end that AlertListenerService turns a motion event posted to the server into a
 * notification on the motion_alerts channel, whose tap intent opens MainActivity on that event.
 * The user is registered and saved as monitor and notifications are permitted before the service
 * is created and started through Robolectric. The service's socket may not be ready at first, so
 * the test keeps posting events until a notification appears.
 */
package ru.fenrivan.camera.nav

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AlertListenerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container

    @Test
    fun motionAlertFramePostsNotificationWhoseTapOpensTheEvent() {
        StubServer.ensureRunning()
        runBlocking { c.authRepository.register("alerts${System.nanoTime()}@test.ru", "secret123") }
        c.appPreferences.saveMonitor()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(AlertListenerService::class.java).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service is destroyed even when an assertion fails or the wait runs out.
        try {
            val device = runBlocking { c.api.createDevice(CreateDeviceRequest(name = "Кухня")) }
            // Events posted before the socket is authenticated reach nobody, so post until one arrives.
            val posted = mutableListOf<String>()
            // Posts a new event every 300 ms for at most 15 seconds; if no alert arrives, first
            // below throws.
            val deadline = System.currentTimeMillis() + 15_000
            while (notifications.allNotifications.none { it.channelId == "motion_alerts" } && System.currentTimeMillis() < deadline) {
                posted += runBlocking { c.api.postMotionEvent(device.id, PostMotionEventRequest("2026-01-01T10:00:00Z", "PERSON")).id }
                Thread.sleep(300)
            }
            val alert = notifications.allNotifications.first { it.channelId == "motion_alerts" }
            // The title joins the event kind label and the device name.
            assertEquals("Человек: Кухня", alert.extras.getString("android.title"))
            // The intent saved inside the notification's PendingIntent, read through its shadow.
            val tap = shadowOf(alert.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component?.className)
            assertEquals(AlertListenerService.ACTION_OPEN_MOTION_ALERT, tap.action)
            // Checked against all posted ids, since any one of the retried events may be the one
            // delivered.
            assertTrue(tap.getStringExtra(AlertListenerService.EXTRA_EVENT_ID) in posted)
        } finally {
            service.destroy()
        }
    }
}
