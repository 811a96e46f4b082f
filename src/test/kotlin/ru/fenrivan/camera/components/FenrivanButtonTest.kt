package ru.fenrivan.camera.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrivan.camera.ui.components.FenrivanButton

@RunWith(RobolectricTestRunner::class)
class FenrivanButtonTest {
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
