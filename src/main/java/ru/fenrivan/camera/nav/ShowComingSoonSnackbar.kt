/*
 * Suspends while a snackbar shows the label with the "скоро" (soon) suffix.
 */
package ru.fenrivan.camera.nav

import androidx.compose.material3.SnackbarHostState

suspend fun showComingSoonSnackbar(snackbar: SnackbarHostState, label: String) {
    snackbar.showSnackbar("$label · скоро")
}
