/*
 * Renders PermissionsScreen with a view model over the real container and no permissions granted,
 * and checks that the continue button is disabled.
 */
package ru.fenrivan.camera.permissions

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.ui.permissions.PermissionsScreen
import ru.fenrivan.camera.ui.permissions.PermissionsViewModel

@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FenrivanApplication>()
    private val container = app.container

    @Test
    fun continueIsDisabledWithoutCameraAndMic() {
        val vm = PermissionsViewModel(app, container.deviceRepository, container.appPreferences)
        // The two-argument callback is ignored because the button is never pressed.
        compose.setContent { PermissionsScreen(vm) { _, _ -> } }
        compose.onNodeWithText("Продолжить").assertIsNotEnabled()
    }
}
