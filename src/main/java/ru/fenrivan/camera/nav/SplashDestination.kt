/*
 * Shows the splash screen with the container's token storage and app preferences, and passes it
 * five navigation callbacks in order: onboarding, login, role selection, monitor home and camera.
 * Every callback except login clears the whole back stack.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.splash.SplashScreen

/**
 * Splash destination.
 *
 * Renders [SplashScreen] with the token storage and app preferences from the
 * container, and wires its navigation callbacks (onboarding, login, role
 * selection, monitor home and camera).
 */
internal class SplashDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The callbacks are passed by position, so their order must match the parameters of
        // SplashScreen; the camera callback ignores its second argument.
        SplashScreen(
            container.tokenStorage,
            container.appPreferences,
            {
                navController.navigate("onboarding") { popUpTo(0) { inclusive = true } }
            },
            {
                // Only entries up to and including "splash" are popped here, rather than the whole
                // stack.
                navController.navigate("login") { popUpTo("splash") { inclusive = true } }
            },
            {
                navController.navigate("role-selection") { popUpTo(0) { inclusive = true } }
            },
            {
                navController.navigate("monitor-home") {
                    popUpTo(0) { inclusive = true }
                }
            },
            { cameraId, _ ->
                navController.navigate(Routes.camera(cameraId)) {
                    // popUpTo(0) with inclusive removes every entry, so pressing back from the
                    // camera screen does not return to splash.
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}
