/*
 * Tests the events list and the single-event alert screen against StubServer with the real
 * container. setUp registers a new user and creates one device, and post() adds a motion event to
 * it a set number of days back, returning the event id. The first test seeds events 0, 1 and 5
 * days old and checks day grouping, the kind filter and the tap callback. The second uploads a
 * clip for one event, then checks that the alert screen plays exactly those bytes and that the
 * false-positive mark reaches the server.
 */
package ru.fenrivan.camera.events

import android.widget.VideoView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.camera.ui.events.EventsScreen
import ru.fenrivan.camera.ui.events.EventsViewModel
import ru.fenrivan.camera.ui.events.MotionAlertScreen
import ru.fenrivan.camera.ui.events.MotionAlertViewModel
import ru.fenrivan.stubserver.StubServer

/**
 * A 1000dp-tall screen so rows further down the list are composed and can be found and measured by
 * top().
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class EventsScreenTest {
    /**
     * Activity-backed, because the alert test walks the activity window's view tree to find the
     * VideoView.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val c = app.container
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        deviceId = runBlocking {
            c.authRepository.register("events${System.nanoTime()}@example.org", "secret12")
            c.deviceRepository.create(CreateDeviceRequest(name = "Прихожая")).id
        }
    }

    /**
     * Timestamp is now minus daysAgo, as ISO-8601 from Instant.toString; for example daysAgo 1
     * gives an event from 24 hours earlier.
     */
    private fun post(kind: String, daysAgo: Long): String = runBlocking {
        val at = Instant.now().minus(Duration.ofDays(daysAgo)).toString()
        c.deviceRepository.postMotionEvent(deviceId, PostMotionEventRequest(at, kind, 0.87f, 4)).id
    }

    /**
     * Depth-first search of the view tree that returns the first VideoView or null.
     */
    private fun findVideoView(v: View): VideoView? =
        v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findVideoView(g.getChildAt(it)) } }

    /**
     * True when at least one node has the text; unlike onNodeWithText it does not fail on zero or
     * several matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Top edge in root coordinates of the single node with this text; fails if zero or several
     * nodes match.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun groupsByDayFiltersByKindAndOpensOnTap() {
        post("PERSON", 0)
        val car = post("CAR", 1)
        post("ANIMAL", 5)
        var tapped: MotionEventDto? = null
        // tapped receives whatever event the screen passes to its click callback.
        compose.setContent { EventsScreen(viewModel = EventsViewModel(c.eventRepository)) { tapped = it } }
        // Waits for the oldest, five-day-old event before measuring positions.
        compose.waitUntil(10_000) { shown("Животное") }
        // Each day header must sit above its own event and the groups run newest first, so the six
        // tops must already be in ascending order.
        val order = listOf("Сегодня", "Человек", "Вчера", "Транспорт", "Ранее", "Животное").map(::top)
        assertEquals(order.sorted(), order)

        // After the filter chip only the car event and its day header should remain.
        compose.onNodeWithText("Машины").performClick()
        compose.waitUntil(5_000) { !shown("Человек") }
        assertTrue(shown("Транспорт") && shown("Вчера") && !shown("Животное") && !shown("Сегодня"))
        compose.onNodeWithText("Транспорт").performClick()
        // The tap must pass the car event itself, checked by id.
        assertEquals(car, tapped?.id)
    }

    @Test
    fun alertShowsEventMarksFalsePositiveAndPlaysClip() {
        val id = post("PERSON", 0)
        // 2048 bytes derived from their index, so any truncation or corruption shows in the byte
        // comparison below.
        val mp4 = ByteArray(2048) { it.toByte() }
        runBlocking { c.api.uploadClip(deviceId, id, mp4.toRequestBody("video/mp4".toMediaType()), 4000) }
        compose.setContent { MotionAlertScreen(MotionAlertViewModel(c.eventRepository, id), c.tokenStorage, {}) }
        compose.waitUntil(10_000) { shown("Прихожая") }

        // The clip is fetched with the token and handed to the platform player.
        val root = compose.activity.window.decorView
        // Polls until a VideoView exists and its shadow has a video path, meaning the clip was
        // saved to a file and handed to the view.
        compose.waitUntil(10_000) { findVideoView(root)?.let { shadowOf(it).videoPath } != null }
        // Byte-for-byte equality proves the file holds exactly the uploaded clip.
        assertArrayEquals(mp4, File(shadowOf(findVideoView(root)).videoPath).readBytes())

        compose.onNodeWithText("Ложное").performClick()
        // The already-marked text confirms the screen state; the server copy is then checked too.
        compose.waitUntil(10_000) { shown("Уже отмечено как ложное") }
        assertTrue(runBlocking { c.eventRepository.get(id) }.falsePositive)
    }
}
