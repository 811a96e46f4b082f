package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.device.DeviceSettingsScreen

internal class DeviceSettingsContent(
    private val navController: NavHostController,
) : (
    AnimatedContentScope,
    NavBackStackEntry,
    Composer,
    Int,
) -> Unit {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1064985178,
                    changed,
                    -1,
                    "ru.fenrivan.camera.nav.FenrivanNavHost.<anonymous>.<anonymous>.<anonymous> (FenrivanNavHost.kt:523)",
                )
            }
            // A missing argument becomes an empty string, never null, so the screen must handle ""
            // itself.
            val deviceId = entry.arguments?.getString("deviceId") ?: ""
            composer.startReplaceGroup(-1226344893)
            // Recreated only for a new navController instance.
            val onBack: () -> Unit =
                composer.cache(composer.changedInstance(navController)) { { navController.popBackStack() } }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1226342193)
            val onLoggedOut: () -> Unit =
                composer.cache(composer.changedInstance(navController)) {
                    {
                        // Pops back to the "settings" entry and keeps that entry. If no such entry
                        // is on the stack, this returns false and nothing is popped.
                        if (!navController.popBackStack("settings", false)) {
                            // Without a "settings" entry, logout just leaves this screen.
                            navController.popBackStack()
                        }
                    }
                }
            composer.endReplaceGroup()
            DeviceSettingsScreen(deviceId, onBack, onLoggedOut, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
