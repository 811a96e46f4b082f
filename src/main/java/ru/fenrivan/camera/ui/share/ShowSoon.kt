/*
 * Appends "· скоро" to the label and suspends while the snackbar shows it.
 */
package ru.fenrivan.camera.ui.share

import androidx.compose.material3.SnackbarHostState

private suspend fun showSoon(snackbar: SnackbarHostState, label: String) {
    snackbar.showSnackbar("$label · скоро")
}
