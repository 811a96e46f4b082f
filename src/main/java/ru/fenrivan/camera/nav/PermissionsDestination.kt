/*
 * Hosts the permissions screen inside navigation: it builds a PermissionsViewModel from the
 * container's device repository and app preferences, and when the screen reports completion it
 * navigates to the camera route for the first id, ignoring the second string.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.permissions.PermissionsScreen
import ru.fenrivan.camera.ui.permissions.PermissionsViewModel

class PermissionsDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // viewModel() returns the instance held by the current ViewModelStoreOwner, so the factory
        // is only used when that owner has none yet.
        val vm: PermissionsViewModel = viewModel(
            factory = PermissionsViewModel.factory(container.deviceRepository, container.appPreferences),
        )
        // Once permissions are done, open the camera and clear the whole back stack.
        val onDone: (String, String) -> Unit = remember(navController) {
            { id: String, _: String -> navController.navigate(Routes.camera(id)) { popUpTo(0) { inclusive = true } } }
        }
        PermissionsScreen(vm = vm, onDone = onDone)
    }
}
