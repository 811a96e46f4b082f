/*
 * Feeds every value of the media's front-camera flow into a FrontCameraCollector bound to the
 * calling scope.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.CoroutineScope
import ru.fenrivan.camera.webrtc.LocalCameraMedia

internal suspend fun CoroutineScope.collectFrontCamera(
    media: LocalCameraMedia,
    viewModel: CameraViewModel,
) {
    media.isFrontCamera.collect(FrontCameraCollector(viewModel, this))
}
