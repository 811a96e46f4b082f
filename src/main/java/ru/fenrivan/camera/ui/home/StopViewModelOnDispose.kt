/*
 * Stops the HomeViewModel when the disposable effect returning this result is disposed.
 */
package ru.fenrivan.camera.ui.home

import androidx.compose.runtime.DisposableEffectResult

class StopViewModelOnDispose(
    private val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stop()
    }
}
