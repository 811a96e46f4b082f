/*
 * Renders the settings of one camera from DeviceSettingsViewModel's state and passes each edit to
 * the view model: rename, video quality, motion-detector options and deletion. The view model
 * comes from its factory, built with the device id and the application container's repository and
 * preferences. Results come back in two ways: a DeviceDeleted event on vm.events calls onDeleted,
 * while transientMessage and errorMessage in the state are shown in the snackbar and then cleared
 * through the view model's consume methods.
 */
package ru.fenrivan.camera.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.settings.QualityOption
import ru.fenrivan.camera.ui.settings.SettingsCard

/** Настройки одной камеры: имя, качество, детектор движения, зоны и удаление. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSettingsScreen(
    deviceId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // The cast requires the application object to be FenrivanApplication; its container supplies
    // the repository and preferences that the factory needs.
    val app = LocalContext.current.applicationContext as FenrivanApplication
    val vm: DeviceSettingsViewModel = viewModel(
        factory = DeviceSettingsViewModel.factory(deviceId, app.container.deviceRepository, app.container.appPreferences),
    )
    // The State holder itself is kept, not just its value, because MotionDetectorSettingsSection
    // takes it; state is the snapshot this composition reads.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Shows a label in the snackbar from plain callbacks: showSnackbar suspends, so each call
    // launches a coroutine in the remembered scope. It is handed to the motion-detector section.
    val showSoon: (String) -> Unit = { label -> scope.launch { snackbar.showSnackbar(label) } }
    // Reseeded whenever the shown name changes (hydration, save); typing edits only this field.
    var nameInput by remember(state.deviceName) { mutableStateOf(state.deviceName) }

    // Keyed on vm, so the collector runs once per view model and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                DeviceSettingsEvent.DeviceDeleted -> onDeleted()
            }
        }
    }
    // Keyed on the message text. showSnackbar suspends until the snackbar goes away, and only then
    // is the message cleared; clearing changes the key to null, and the restarted effect shows
    // nothing.
    LaunchedEffect(state.transientMessage) {
        state.transientMessage?.let {
            snackbar.showSnackbar(it)
            vm.consumeTransientMessage()
        }
    }
    // Errors follow the same pattern in their own field. A pending error and a transient message
    // both go to the one snackbar host and are shown one after the other.
    LaunchedEffect(state.errorMessage) {
        state.errorMessage?.let {
            snackbar.showSnackbar(it)
            vm.consumeError()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(state.deviceName) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(FenrivanIcons.back, contentDescription = "Назад") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only this phone's own camera keeps its name locally, so only it can be renamed here.
            SettingsCard("НАЗВАНИЕ") {
                // Editable only for this phone's own camera; the typed text stays in nameInput
                // until Сохранить passes it to renameDevice.
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    enabled = state.isOwnCamera,
                    singleLine = true,
                    label = { Text("Название камеры") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
                TextButton(
                    onClick = { vm.renameDevice(nameInput) },
                    enabled = state.isOwnCamera,
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text("Сохранить") }
            }
            // One option per VideoQuality entry; the entry equal to state.videoQuality is marked
            // selected, and choosing one calls selectQuality.
            SettingsCard("КАЧЕСТВО ВИДЕО") {
                VideoQuality.entries.forEach { quality ->
                    QualityOption(quality, quality == state.videoQuality) { vm.selectQuality(quality) }
                }
            }
            // The value built from the view model, showSoon and the state holder is invoked right
            // away to draw its content inside the card.
            SettingsCard("ДЕТЕКТОР ДВИЖЕНИЯ") { MotionDetectorSettingsSection(vm, showSoon, stateHolder)() }
            // Disabled while state.isDeleting is true, so a second tap cannot start another
            // delete; leaving the screen happens only on the DeviceDeleted event.
            Button(
                onClick = vm::deleteDevice,
                enabled = !state.isDeleting,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(if (state.isDeleting) "Удаление…" else "Удалить камеру") }
        }
    }
}
