/*
 * Entry point that opens the shared AuthScreen in login mode, forwarding the success callback.
 */
package ru.fenrivan.camera.ui.auth

import androidx.compose.runtime.Composable

@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onAuthSuccess: () -> Unit,
) {
    AuthScreen(
        viewModel = viewModel,
        initialMode = AuthMode.LOGIN,
        onAuthSuccess = onAuthSuccess,
    )
}
