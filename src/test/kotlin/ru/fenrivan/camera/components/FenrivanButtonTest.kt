package ru.fenrivan.camera.components

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.fenrivan.camera.ui.components.FenrivanButton

@RunWith(RobolectricTestRunner::class)
class FenrivanButtonTest {
    // The app's manifest has no ComponentActivity for createComposeRule to launch.
    init {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun loadingButtonIgnoresTapsEvenWhenEnabled() {
        var clicks = 0
        compose.setContent { FenrivanButton("Войти", onClick = { clicks++ }, loading = true) }
        compose.onNodeWithText("Войти").performClick()
        assertEquals(0, clicks)
    }
}
