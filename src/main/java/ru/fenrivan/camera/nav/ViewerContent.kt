package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.viewer.ViewerScreen

internal class ViewerContent(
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
                -592645532,
                changed,
                -1,
                "ru.fenrivan.camera.nav.FenrivanNavHost.<anonymous>.<anonymous>.<anonymous> (FenrivanNavHost.kt:556)",
            )
        }
        // A missing argument becomes an empty string, never null, so the viewer must handle ""
        // itself.
        val deviceId = entry.arguments?.getString("deviceId") ?: ""
        composer.startReplaceGroup(-1226300573)
        // Cached per navController instance. A new controller gets a callback bound to it.
        val onBack: () -> Unit =
            composer.cache(composer.changedInstance(navController)) { { navController.popBackStack() } }
        composer.endReplaceGroup()
        ViewerScreen(deviceId, onBack, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
