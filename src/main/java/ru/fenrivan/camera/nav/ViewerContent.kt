/*
 * Renders the viewer destination as ViewerScreen, passing the deviceId argument and a back action
 * that pops the navigation stack.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.viewer.ViewerScreen

internal class ViewerContent(
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An absent argument bundle or key falls back to an empty id.
        val deviceId = entry.arguments?.getString("deviceId") ?: ""
        // Remembered per controller so recomposition keeps the same lambda instance.
        val onBack: () -> Unit =
            remember(navController) { { navController.popBackStack() } }
        ViewerScreen(deviceId, onBack)
    }
}
