/*
 * Shows role selection with a RoleSelectionViewModel built from the device repository and app
 * preferences, and gives the screen two exits. One goes to the permissions route and replaces role
 * selection on the back stack; the other goes to monitor home after emptying the back stack. Both
 * lambdas are remembered against navController, so the screen receives stable callbacks.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.role.RoleSelectionScreen
import ru.fenrivan.camera.ui.role.RoleSelectionViewModel

internal class RoleSelectionDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val roleVm: RoleSelectionViewModel = viewModel(
            factory = RoleSelectionViewModel.factory(
                container.deviceRepository,
                container.appPreferences,
            ),
        )
        RoleSelectionScreen(
            viewModel = roleVm,
            onNavigateToPermissions = remember(navController) {
                {
                    navController.navigate("permissions") {
                        // Popping role-selection inclusively removes it, so Back from permissions
                        // skips it, while entries below it stay in place, unlike on the
                        // monitor-home path.
                        popUpTo("role-selection") { inclusive = true }
                    }
                }
            },
            onNavigateToMonitorHome = remember(navController) {
                {
                    // Clear the whole back stack before entering the monitor home
                    navController.navigate("monitor-home") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
        )
    }
}
