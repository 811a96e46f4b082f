/*
 * Stores each emitted video quality on the view model and pushes it to the current session,
 * skipping the push when session is null.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.flow.FlowCollector

internal class VideoQualityCollector(
        private val viewModel: CameraViewModel,
    ) : FlowCollector<ru.fenrivan.camera.data.storage.VideoQuality> {
        override suspend fun emit(q: ru.fenrivan.camera.data.storage.VideoQuality) {
            viewModel.videoQuality = q
            viewModel.session?.updateVideoQuality(q)
        }
    }
