/*
 * Routes each peer session state into a SessionStateCollector that updates the view model.
 */
package ru.fenrivan.camera.ui.camera

import ru.fenrivan.camera.webrtc.PeerSession

internal suspend fun collectSessionState(
    session: PeerSession,
    viewModel: CameraViewModel,
) {
    session.state.collect(SessionStateCollector(viewModel))
}
