/*
 * Renders EmailForm wired to AuthViewModel, reading UI state and mode from Compose state holders
 * supplied by the caller. Writing mode goes back into the shared MutableState, so the caller's
 * mode and recomposition follow the toggle.
 */
package ru.fenrivan.camera.ui.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Email form content shown inside the animated visibility block of AuthScreen. */
internal class AuthScreenVisibilityContent(
    private val viewModel: AuthViewModel,
    private val modeDelegate: MutableState<AuthMode>,
    private val stateDelegate: State<AuthUiState>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        EmailForm(
            state = state,
            mode = mode,
            onEmailChange = viewModel::onEmailChange,
            onPasswordChange = viewModel::onPasswordChange,
            onPasswordConfirmChange = viewModel::onPasswordConfirmChange,
            onSubmit = { if (mode == AuthMode.LOGIN) viewModel.login() else viewModel.register() },
            onSwitchMode = { mode = if (mode == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN },
        )
    }

    /**
     * Read on each access so that recomposition sees the latest state.
     */
    private val state: AuthUiState
        get() = stateDelegate.value

    private var mode: AuthMode
        get() = modeDelegate.value
        set(value) {
            modeDelegate.value = value
        }
}
