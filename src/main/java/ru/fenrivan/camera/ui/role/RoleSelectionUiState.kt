/*
 * Role screen state: a loading flag and an optional error message.
 */
package ru.fenrivan.camera.ui.role

data class RoleSelectionUiState(
    val loading: Boolean = false,
    val error: String? = null,
)
