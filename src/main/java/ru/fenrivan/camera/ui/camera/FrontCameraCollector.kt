/*
 * Mirrors the camera's facing into the view model state, and clears the flash flag when the front
 * camera is reported while the flash is on.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FrontCameraCollector(
        private val viewModel: CameraViewModel,
        private val scope: CoroutineScope,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(front: Boolean) {
            viewModel._state.update { it.copy(isFrontCamera = front) }
            // Turn the torch off when switching to the front camera.
            if (front && viewModel._state.value.isFlashOn) {
                // runCatching drops any failure from setTorch, so the flag below is still cleared.
                scope.runCatching { viewModel.setTorch(false) }
                viewModel._state.update { it.copy(isFlashOn = false) }
            }
        }
    }
