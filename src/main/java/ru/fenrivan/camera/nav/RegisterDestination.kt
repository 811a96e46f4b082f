/*
 * Shows the registration screen with its own AuthViewModel over the container's auth repository,
 * and routes success through navigateAfterAuth exactly as LoginDestination does.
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
import ru.fenrivan.camera.ui.auth.RegisterScreen

internal class RegisterDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) : DestinationDefinition {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Because it comes through viewModel(), the factory runs once per owner and recompositions
        // reuse the instance; keying the success lambda on container and navController keeps that
        // callback stable as well.
        val registerVm: AuthViewModel = viewModel(
            factory = AuthViewModel.factory(container.authRepository),
        )
        RegisterScreen(
            viewModel = registerVm,
            onAuthSuccess = remember(container, navController) {
                { navigateAfterAuth(container, navController) }
            },
        )
    }
}
