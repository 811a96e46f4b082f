/*
 * Suspends while showSnackbar displays the message; being private, it is callable only within this
 * file.
 */
package ru.fenrivan.camera.ui.share

import androidx.compose.material3.SnackbarHostState

/** Показывает snackbar с сообщением. */
private suspend fun showSnack(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
