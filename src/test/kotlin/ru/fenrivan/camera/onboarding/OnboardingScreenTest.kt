package ru.fenrivan.camera.onboarding

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.ui.onboarding.OnboardingScreen

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pagingToTheEndAndFinishingMarksOnboardingShown() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
        var finished = false
        compose.setContent { OnboardingScreen(prefs, onFinish = { finished = true }) }

        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Далее").performClick()
        assertFalse(prefs.isOnboardingShown())
        compose.onNodeWithText("Начать").performClick()

        assertTrue(finished)
        assertTrue(prefs.isOnboardingShown())
    }
}
