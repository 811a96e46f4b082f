/*
 * Routes each signaling state into a SignalingStateCollector that updates the view model.
 */
package ru.fenrivan.camera.ui.camera

import ru.fenrivan.camera.webrtc.Signaling

internal suspend fun collectSignalingState(
    sig: Signaling,
    viewModel: CameraViewModel,
) {
    sig.state.collect(SignalingStateCollector(viewModel))
}
