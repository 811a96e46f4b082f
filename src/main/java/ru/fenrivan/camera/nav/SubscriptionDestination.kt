/*
 * Shows the subscription screen, whose back action pops the top back stack entry through the nav
 * controller.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.subscription.SubscriptionScreen

internal class SubscriptionDestination(
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The Boolean returned by popBackStack is ignored, and the remembered lambda changes only
        // when navController does.
        SubscriptionScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
