/*
 * Shows the login screen with an AuthViewModel built from the container's auth repository. On
 * successful authentication it passes the container and nav controller to navigateAfterAuth, the
 * same step RegisterDestination uses.
 */
package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.auth.AuthViewModel
import ru.fenrivan.camera.ui.auth.LoginScreen

internal class LoginDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // viewModel() returns the instance held by the current ViewModelStoreOwner, so the factory
        // runs only once and later recompositions reuse the same AuthViewModel.
        val loginVm: AuthViewModel = viewModel(
            factory = AuthViewModel.factory(container.authRepository),
        )
        LoginScreen(
            viewModel = loginVm,
            onAuthSuccess = remember(container, navController) {
                { navigateAfterAuth(container, navController) }
            },
        )
    }
}
