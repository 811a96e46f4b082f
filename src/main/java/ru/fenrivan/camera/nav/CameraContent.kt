/*
 * Renders the camera destination as CameraScreen, reading the deviceId argument from the back
 * stack entry and routing its back and settings actions to the NavHostController.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.camera.CameraScreen

internal class CameraContent(
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // A missing argument bundle or key yields an empty id rather than null, so
            // CameraScreen always receives a String.
            val deviceId = entry.arguments?.getString("deviceId") ?: ""
            // Keyed on navController, so the lambda stays the same across recompositions and is
            // rebuilt only if the controller changes.
            val onBack: () -> Unit =
                remember(navController) { { navController.popBackStack() } }
            val onOpenSettings: () -> Unit =
                remember(navController) { { navController.navigate("settings") } }
            // deviceName is not passed, so CameraScreen uses its default for it.
            CameraScreen(deviceId, onBack, onOpenSettings = onOpenSettings)
    }
}
