/*
 * Shows the onboarding screen with the container's app preferences. When onboarding finishes, it
 * navigates to the login route after popping every entry, so login becomes the only entry on the
 * back stack.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.onboarding.OnboardingScreen

internal class OnboardingDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The lambda is remembered against navController only, so OnboardingScreen gets the same
        // lambda across recompositions.
        val onFinish = remember(navController) {
            {
                // Clear the whole back stack so the user can't return to onboarding
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        OnboardingScreen(
            appPreferences = container.appPreferences,
            onFinish = onFinish,
        )
    }
}
