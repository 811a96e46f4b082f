/*
 * Renders the camera-access row. The status is read from the shared UI state during composition,
 * so a state change recomposes the row, and the action requests the CAMERA runtime permission
 * through the supplied launcher.
 */
package ru.fenrivan.camera.ui.permissions

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.fenrivan.camera.ui.icons.FenrivanIcons

internal class CameraPermissionItem(
    private val cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val state: State<PermissionsUiState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val icon = FenrivanIcons.camera
        val status = state.value.cameraStatus
        // Remembered per launcher so the lambda stays stable. The Boolean grant result goes to the
        // launcher's own callback, not back to this item.
        val action = remember(cameraLauncher) {
            { cameraLauncher.launch(Manifest.permission.CAMERA) }
        }
        PermissionRow(
            icon = icon,
            title = "Доступ к камере",
            subtitle = "Чтобы записывать видео",
            status = status,
            onAction = action,
        )
    }
}
