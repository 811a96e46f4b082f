/*
 * Opens the shared AuthScreen starting in register mode and passes the success callback through.
 */
package ru.fenrivan.camera.ui.auth

import androidx.compose.runtime.Composable

@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onAuthSuccess: () -> Unit,
) {
    AuthScreen(
        viewModel = viewModel,
        initialMode = AuthMode.REGISTER,
        onAuthSuccess = onAuthSuccess,
    )
}
