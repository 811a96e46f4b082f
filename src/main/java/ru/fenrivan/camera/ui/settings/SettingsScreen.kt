/*
 * Renders the profile tab from SettingsViewModel state: a header with the email and device count,
 * then cards for mode, video quality, notifications, security and storage, and a logout button.
 * Row taps call view model methods, and the view model's events come back through the single event
 * collector, which calls the navigation callbacks. The message and the error are each shown once
 * in the shared snackbar and then cleared. While loading, logout is disabled and a spinner is
 * drawn over the content.
 */
package ru.fenrivan.camera.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.nav.showComingSoonSnackbar
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.theme.monoEyebrow

/**
 * Вкладка «Профиль»: аккаунт, режим устройства, качество видео и разделы настроек.
 * События [SettingsViewModel.events] переводятся в колбэки навигации.
 */
@Composable
fun SettingsScreen(
    vm: SettingsViewModel,
    onOpenServersList: () -> Unit,
    onLogout: () -> Unit,
    onSwitchRole: () -> Unit,
    onSwitchToMonitor: () -> Unit,
    onOpenDeviceSettings: (String) -> Unit,
    onOpenSubscription: () -> Unit,
    showServersList: Boolean,
    modifier: Modifier = Modifier,
) {
    // The State holder is kept alongside its value because the notifications section takes the
    // holder and reads state itself.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // showSnackbar suspends, so each "coming soon" notice is launched in the composition scope.
    // The sections call this callback.
    val showSoon: (String) -> Unit = { label -> scope.launch { showComingSoonSnackbar(snackbar, label) } }

    LaunchedEffect(vm) {
        // Runs for as long as the screen stays composed with this view model, turning each event
        // into exactly one navigation callback.
        vm.events.collect { event ->
            when (event) {
                SettingsEvent.LoggedOut -> onLogout()
                SettingsEvent.NavigateToRoleSelection -> onSwitchRole()
                SettingsEvent.NavigateToMonitorHome -> onSwitchToMonitor()
                SettingsEvent.NavigateToSubscription -> onOpenSubscription()
                is SettingsEvent.NavigateToDeviceSettings -> onOpenDeviceSettings(event.deviceId)
            }
        }
    }
    // Message and error have separate effects, each keyed on its own field, so a change in one
    // never restarts the other. Both use one SnackbarHostState, which shows one snackbar at a time
    // and makes a second call wait.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbar.showSnackbar(it)
            vm.consumeQualitySavedMessage()
        }
    }
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbar.showSnackbar(it)
            vm.consumeError()
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Профиль", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onBackground)
            Text(state.email, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            // A null count shows a dash; for example, 3 shows as "Устройств: 3".
            Text(
                "Устройств: ${state.devicesCount ?: "—"}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            SettingsCard("РЕЖИМ") {
                // The CAMERA role gets the device settings row and a switch to monitor mode. Any
                // other role gets only the switch to camera mode.
                if (state.role == DeviceRole.CAMERA) {
                    SettingRow(
                        icon = FenrivanIcons.camera, title = state.cameraDeviceName ?: "Камера",
                        sub = "Настройки камеры", onClick = vm::openCameraDeviceSettings,
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    SettingRow(
                        icon = FenrivanIcons.phone, title = "Перейти в режим монитора",
                        onClick = vm::changeRoleToMonitor,
                    )
                } else {
                    SettingRow(
                        icon = FenrivanIcons.camera, title = "Перейти в режим камеры",
                        onClick = vm::changeRoleToCamera,
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                SettingRow(icon = FenrivanIcons.crown, title = "Подписка", onClick = vm::openSubscription)
                // The servers row appears only when the caller passes showServersList.
                if (showServersList) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    SettingRow(icon = FenrivanIcons.cloud, title = "Серверы", onClick = onOpenServersList)
                }
            }

            SettingsCard("КАЧЕСТВО ВИДЕО") {
                // The line is hidden while maxResolution is null. Otherwise it is destructured
                // into width and height, so 1920 and 1080 show as "Максимум камеры: 1920×1080".
                state.maxResolution?.let { (w, h) ->
                    Text(
                        "Максимум камеры: $w×$h",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // One radio row for each VideoQuality entry, in declaration order. A row counts as
                // selected when its entry equals state.videoQuality.
                VideoQuality.entries.forEach { quality ->
                    QualityOption(quality, quality == state.videoQuality) { vm.selectQuality(quality) }
                }
            }

            SettingsCard("УВЕДОМЛЕНИЯ") { NotificationsSettingsSection(vm, showSoon, stateHolder)() }
            SettingsCard("БЕЗОПАСНОСТЬ") { SecuritySettingsSection(showSoon)() }
            SettingsCard("ХРАНИЛИЩЕ") { StorageSettingsSection(showSoon, vm)() }

            // Disabled while isLoading, so logout cannot be triggered again while an operation is
            // running.
            OutlinedButton(
                onClick = vm::logout,
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text("Выйти из аккаунта") }
        }
        if (state.isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // Placed last in the Box, so the snackbar is drawn above the scrolling column at the
        // bottom edge.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

/** Radio row of one [VideoQuality]; shared by the profile and the device settings screens. */
@Composable
internal fun QualityOption(quality: VideoQuality, selected: Boolean, onSelect: () -> Unit) {
    // The whole row carries the selectable click and its semantics. The RadioButton gets onClick =
    // null and serves only as a visual, so the row responds to one touch target instead of two.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(8.dp))
        Text(quality.displayName, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** Eyebrow label over a rounded surface card; shared by the settings screens. */
@Composable
internal fun SettingsCard(label: String, content: @Composable ColumnScope.() -> Unit) {
    // The label and the card are emitted as two siblings into the caller's layout, so the space
    // between cards comes from the parent's arrangement plus this 12dp top padding.
    Text(
        label,
        modifier = Modifier.padding(top = 12.dp, start = 4.dp),
        style = monoEyebrow,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // clip comes before background, so the surface and any child content are both cut to the
    // rounded 16dp shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface),
        content = content,
    )
}
