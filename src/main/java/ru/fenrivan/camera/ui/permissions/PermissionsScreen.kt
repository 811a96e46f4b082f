/*
 * Sets up camera, microphone, notification and battery-optimisation access and pushes every
 * outcome into PermissionsViewModel. Each permission has its own activity-result launcher whose
 * callback turns the answer into a PermissionStatus. On entry, access granted earlier is read
 * straight from the system, then the screen collects the view model's navigation events. Errors in
 * state are shown once in a snackbar and then cleared. The continue button follows the view
 * model's canContinue and registering values.
 */
package ru.fenrivan.camera.ui.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.fenrivan.camera.ui.components.FenrivanButton
import ru.fenrivan.camera.ui.components.FenrivanButtonStyle

/**
 * Camera and microphone must be granted to continue; continuing registers this phone as a camera
 * and hands its id and name to [onDone].
 */
@Composable
fun PermissionsScreen(
    vm: PermissionsViewModel,
    onDone: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // Collected with the lifecycle, so state updates are observed only while the screen's
    // lifecycle is at least started.
    val state = vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Looked up once per context and reused for every battery check.
    val powerManager = remember(context) { context.getSystemService(Context.POWER_SERVICE) as PowerManager }

    // A refusal maps to ATTENTION, not back to PENDING, so a denied row shows the error-coloured
    // request button.
    fun status(granted: Boolean) = if (granted) PermissionStatus.GRANTED else PermissionStatus.ATTENTION
    // Reads the current grant from the system each time it is called, so it also sees grants made
    // outside this screen.
    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // True when this package is exempt from battery optimisation. The settings launcher's callback
    // reads it again after the system screen closes.
    fun batteryExempt() = powerManager.isIgnoringBatteryOptimizations(context.packageName)

    // Launchers must be registered during composition. Each callback receives true when the user
    // granted the permission.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.setCameraStatus(status(it))
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.setMicStatus(status(it))
    }
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.setNotificationsStatus(status(it))
    }
    // The settings screen returns no answer, so the exemption is read back once it closes.
    val batteryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.setBatteryStatus(status(batteryExempt()))
    }

    // Permissions granted before this screen opened count at once; then navigation events are
    // collected for as long as the screen is shown.
    LaunchedEffect(vm) {
        vm.bootstrapNotificationsForApi()
        if (granted(Manifest.permission.CAMERA)) vm.setCameraStatus(PermissionStatus.GRANTED)
        if (granted(Manifest.permission.RECORD_AUDIO)) vm.setMicStatus(PermissionStatus.GRANTED)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so below that it
        // is not checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && granted(Manifest.permission.POST_NOTIFICATIONS)) {
            vm.setNotificationsStatus(PermissionStatus.GRANTED)
        }
        if (batteryExempt()) vm.setBatteryStatus(PermissionStatus.GRANTED)
        // collect keeps suspending while events can arrive, so any step placed after it in this
        // effect would not run while the screen is shown.
        vm.events.collect(NavigationCollector(onDone))
    }

    // Keyed on the error value: a new error restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and only then is the error consumed.
    LaunchedEffect(state.value.error) {
        state.value.error?.let {
            snackbar.showSnackbar(it)
            vm.consumeError()
        }
    }

    val registering = state.value.registering
    val canContinue = vm.canContinue
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Разрешения",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                "Камере нужен доступ к камере и микрофону, остальное — по желанию",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each item builder is created and then invoked with the lazy item scope as its
                // receiver.
                item { CameraPermissionItem(cameraLauncher, state)(this) }
                item { MicPermissionItem(micLauncher, state)(this) }
                item { NotificationPermissionItem(notifLauncher, vm, state)(this) }
                item { BatteryPermissionItem(context, batteryLauncher, state)(this) }
            }
            // Disabled while registering, so a second tap cannot start a second registration. The
            // click handler object is remembered per view model.
            FenrivanButton(
                text = "Продолжить",
                onClick = remember(vm) { ContinueReference(vm) },
                loading = registering,
                enabled = canContinue && !registering,
                modifier = Modifier.fillMaxWidth(),
                style = FenrivanButtonStyle.PRIMARY,
            )
        }
    }
}
