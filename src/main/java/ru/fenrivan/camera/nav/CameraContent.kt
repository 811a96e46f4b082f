package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.camera.CameraScreen

internal class CameraContent(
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
                    -828815355,
                    changed,
                    -1,
                    "ru.fenrivan.camera.nav.FenrivanNavHost.<anonymous>.<anonymous>.<anonymous> (FenrivanNavHost.kt:544)",
                )
            }
            // A missing argument becomes an empty string, never null.
            val deviceId = entry.arguments?.getString("deviceId") ?: ""
            composer.startReplaceGroup(-1226313981)
            val onBack: () -> Unit =
                composer.cache(composer.changedInstance(navController)) { { navController.popBackStack() } }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1226311826)
            // Pushes "settings" above this screen, so a back from there returns here.
            val onOpenSettings: () -> Unit =
                composer.cache(composer.changedInstance(navController)) { { navController.navigate("settings") } }
            composer.endReplaceGroup()
            // The third argument is null, and CameraScreen receives that value for it.
            CameraScreen(deviceId, onBack, null, onOpenSettings, composer, 0, 4)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
