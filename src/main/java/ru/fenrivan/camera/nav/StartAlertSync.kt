/*
 * Starts alert syncing, then makes at most one follow-up request: notification permission when it
 * is missing, otherwise the battery exemption.
 */
package ru.fenrivan.camera.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import ru.fenrivan.camera.alerts.AlertListenerService

fun startAlertSync(
    appContext: Context,
    notifPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    requestBatteryExemption: () -> Unit,
) {
    // Sync runs first and does not depend on either permission outcome.
    AlertListenerService.sync(appContext)
    // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU); below that the check
    // is skipped.
    val needsNotifRuntime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    if (needsNotifRuntime) {
        notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        requestBatteryExemption()
    }
}
