/*
 * Renders the notifications row. Its status comes from the shared UI state, and its remembered
 * action either requests POST_NOTIFICATIONS through the launcher or marks the status granted
 * directly in the view model.
 */
package ru.fenrivan.camera.ui.permissions

import android.Manifest
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.fenrivan.camera.ui.icons.FenrivanIcons

internal class NotificationPermissionItem(
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: PermissionsViewModel,
    private val state: State<PermissionsUiState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val icon = FenrivanIcons.bell
        val status = state.value.notificationsStatus
        val action = remember(notifLauncher, viewModel) {
            {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu). Below
                // that level there is nothing to request, so the status is set to GRANTED and the
                // row shows it through the state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    viewModel.setNotificationsStatus(PermissionStatus.GRANTED)
                }
            }
        }
        PermissionRow(
            icon = icon,
            title = "Уведомления",
            subtitle = "Чтобы сообщать о событиях",
            status = status,
            onAction = action,
        )
    }
}
