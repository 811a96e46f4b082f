/*
 * Renders the background-work row of the permissions list. Its battery status is read from the
 * shared UI state, and its click action opens the system battery-optimisation screen through the
 * supplied activity-result launcher.
 */
package ru.fenrivan.camera.ui.permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.fenrivan.camera.ui.icons.FenrivanIcons

internal class BatteryPermissionItem(
    private val context: Context,
    private val batteryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val state: State<PermissionsUiState>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val icon = FenrivanIcons.sun
        val status = state.value.batteryStatus
        // Keyed on context and launcher, so PermissionRow gets the same lambda across
        // recompositions, and a new context or launcher rebuilds it rather than launching through
        // an old one.
        val action = remember(context, batteryLauncher) {
            {
                // If the direct request cannot be resolved, fall back to the
                // general battery-optimisation settings list.
                val directIntent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"),
                )
                // resolveActivity returns null when no installed activity handles the
                // package-specific request. The check runs at click time, not during composition.
                val resolveOk = directIntent.resolveActivity(context.packageManager) != null
                val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                batteryLauncher.launch(if (resolveOk) directIntent else fallbackIntent)
            }
        }
        PermissionRow(
            icon = icon,
            title = "Работа в фоне",
            subtitle = "Чтобы камера не выключалась при выключенном экране",
            status = status,
            onAction = action,
        )
    }
}
