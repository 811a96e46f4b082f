/*
 * Renders the device settings destination as DeviceSettingsScreen with the deviceId argument, a
 * back action that pops one entry, and a delete action that returns to the "settings" entry when
 * one is on the stack.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.device.DeviceSettingsScreen

internal class DeviceSettingsContent(
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // An absent argument bundle or key falls back to an empty id.
            val deviceId = entry.arguments?.getString("deviceId") ?: ""
            val onBack: () -> Unit =
                remember(navController) { { navController.popBackStack() } }
            val onDeleted: () -> Unit =
                remember(navController) {
                    {
                        // With inclusive set to false, "settings" stays on top. The call returns
                        // false when nothing was popped, such as when no "settings" entry is on
                        // the stack.
                        if (!navController.popBackStack("settings", false)) {
                            // Without a "settings" entry, deletion just leaves this screen.
                            navController.popBackStack()
                        }
                    }
                }
            DeviceSettingsScreen(deviceId, onBack, onDeleted = onDeleted)
    }
}
