/*
 * Immutable snapshot of the email auth form, its loading flag, error and success.
 */
package ru.fenrivan.camera.ui.auth

data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val passwordConfirm: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val success: Boolean = false,
)
