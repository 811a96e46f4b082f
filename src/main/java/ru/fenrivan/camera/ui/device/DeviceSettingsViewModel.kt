package ru.fenrivan.camera.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.fenrivan.camera.data.api.dto.settingsBoolean
import ru.fenrivan.camera.data.api.dto.settingsInt
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Per-device settings: editable name, live-stream video quality ([VideoQuality]),
 * motion sensitivity slider 1..10 and the clip-with-sound toggle; also deletes the device.
 *
 * Device identity: when [deviceId] is the locally-installed camera (matches
 * [AppPreferences.loadCameraDeviceId]) the name/sensitivity/clip audio reflect this device's
 * persisted prefs and edits are saved there too; otherwise they start from neutral defaults.
 * Sensitivity and clip-audio changes are PATCHed to the device's server-side settings,
 * slider moves debounced.
 */
class DeviceSettingsViewModel(
    private val deviceId: String,
    private val deviceRepository: DeviceRepository,
    private val appPreferences: AppPreferences,
) : ViewModel() {

    private val _state = MutableStateFlow(
        run {
            val isCamera = appPreferences.loadCameraDeviceId() == deviceId
            // Other devices show their id until hydration replaces it with the server name. A
            // blank stored name falls back to DEFAULT_NAME.
            val storedName = if (isCamera) appPreferences.loadCameraDeviceName().orEmpty() else deviceId
            DeviceSettingsUiState(
                deviceId = deviceId,
                deviceName = storedName.ifBlank { DEFAULT_NAME },
                videoQuality = appPreferences.loadVideoQuality(),
                motionSensitivity = if (isCamera) appPreferences.loadMotionSensitivity(deviceId) else 5,
                clipAudioEnabled = if (isCamera) appPreferences.loadClipAudioEnabled() else true,
                isOwnCamera = isCamera,
            )
        },
    )
    val state: StateFlow<DeviceSettingsUiState> = _state.asStateFlow()

    private val _events = Channel<DeviceSettingsEvent>(Channel.BUFFERED)
    val events: Flow<DeviceSettingsEvent> = _events.receiveAsFlow()

    init {
        // Hydrate from backend: name + persisted settings JSON. For the locally installed
        // camera the name from AppPreferences is kept; operator edits are not overwritten.
        viewModelScope.launch {
            val dto = runCatching { deviceRepository.get(deviceId) }.getOrNull() ?: return@launch
            // Read after the fetch returns, so a slider or toggle touched while the request was in
            // flight keeps the local value. The name is not covered by this flag.
            val applyFromServer = !userEdited
            _state.update { s ->
                s.copy(
                    deviceName = if (s.isOwnCamera) s.deviceName else dto.name,
                    motionSensitivity = if (applyFromServer) {
                        // The server value is clamped to the slider range, for example 15 becomes
                        // 10. A missing key keeps the current value.
                        dto.settings?.settingsInt("motionSensitivity")?.coerceIn(1, 10) ?: s.motionSensitivity
                    } else {
                        s.motionSensitivity
                    },
                    clipAudioEnabled = if (applyFromServer) {
                        dto.settings?.settingsBoolean("clipAudioEnabled") ?: s.clipAudioEnabled
                    } else {
                        s.clipAudioEnabled
                    },
                )
            }
        }
    }

    private var patchJob: Job? = null

    /** True after the operator touched a slider/toggle — hydration must not revert that. */
    private var userEdited = false

    fun renameDevice(newName: String) {
        val trimmed = newName.trim()
        // A blank input is ignored silently, so the previous name and prefs stay.
        if (trimmed.isBlank()) return
        if (_state.value.isOwnCamera) {
            appPreferences.saveCameraDeviceName(trimmed)
        }
        _state.update { it.copy(deviceName = trimmed, transientMessage = "Имя сохранено") }
    }

    fun selectQuality(quality: VideoQuality) {
        // The quality is stored without a device id, so the choice applies to every device, not
        // just this one.
        appPreferences.saveVideoQuality(quality)
        _state.update { it.copy(videoQuality = quality, transientMessage = "Качество изменено") }
    }

    /**
     * Moves the sensitivity slider to [value] (clamped to 1..10). Persisted locally right away
     * for the own camera; PATCHed to the device settings after a debounce.
     */
    fun setMotionSensitivity(value: Int) {
        val clamped = value.coerceIn(1, 10)
        userEdited = true
        if (_state.value.isOwnCamera) {
            appPreferences.saveMotionSensitivity(deviceId, clamped)
        }
        _state.update { it.copy(motionSensitivity = clamped) }
        schedulePatch(SLIDER_DEBOUNCE_MS)
    }

    /** Toggles the clip-with-sound option and persists it. */
    fun setClipAudioEnabled(enabled: Boolean) {
        userEdited = true
        if (_state.value.isOwnCamera) {
            appPreferences.saveClipAudioEnabled(enabled)
        }
        _state.update { it.copy(clipAudioEnabled = enabled) }
        // A toggle is a single discrete change, so it is PATCHed without waiting.
        schedulePatch(0L)
    }

    /**
     * Coalesces rapid edits (slider drags) into one PATCH, then writes the server-side state
     * back over the optimistic local value and reports operator feedback.
     */
    private fun schedulePatch(debounceMs: Long) {
        // Only the newest edit's PATCH survives. A cancelled job, even one in flight, never
        // applies its response or shows feedback.
        patchJob?.cancel()
        patchJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            // The state is read after the debounce, so the last slider position is sent. Both
            // fields always go in the body, so one PATCH covers either edit.
            val st = _state.value
            val patch = JsonObject(
                mapOf(
                    "motionSensitivity" to JsonPrimitive(st.motionSensitivity),
                    "clipAudioEnabled" to JsonPrimitive(st.clipAudioEnabled),
                ),
            )
            val merged = runCatching { deviceRepository.patchSettings(deviceId, patch) }
                .getOrElse { cause ->
                    if (cause is CancellationException) throw cause
                    ClientLogger.warn(TAG, "PATCH settings failed: ${cause.message}", cause)
                    _state.update {
                        it.copy(errorMessage = "Не удалось сохранить")
                    }
                    return@launch
                }
            applyMergedSettings(merged)
            _state.update { it.copy(transientMessage = "Сохранено") }
        }
    }

    /** Reflects the merged server settings back into local state (authoritative). */
    private fun applyMergedSettings(merged: JsonObject) {
        // A field missing from the response, or not an int or boolean, leaves the local value and
        // prefs as they are. The sensitivity is clamped the same way as the slider.
        val sensitivity = merged.settingsInt("motionSensitivity")?.coerceIn(1, 10)
        val clipAudioEnabled = merged.settingsBoolean("clipAudioEnabled")
        if (_state.value.isOwnCamera) {
            sensitivity?.let { appPreferences.saveMotionSensitivity(deviceId, it) }
            clipAudioEnabled?.let { appPreferences.saveClipAudioEnabled(it) }
        }
        _state.update {
            it.copy(
                motionSensitivity = sensitivity ?: it.motionSensitivity,
                clipAudioEnabled = clipAudioEnabled ?: it.clipAudioEnabled,
            )
        }
    }

    /**
     * Deletes the device on the server; for the locally installed camera also resets the
     * local pairing. Emits [DeviceSettingsEvent.DeviceDeleted] on success.
     */
    fun deleteDevice() {
        // Any earlier error is cleared so a retry starts clean.
        _state.update { it.copy(isDeleting = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching { deviceRepository.delete(deviceId) }.onFailure { cause ->
                if (cause is CancellationException) throw cause
                _state.update {
                    it.copy(isDeleting = false, errorMessage = "Не удалось удалить камеру")
                }
                return@launch
            }

            // Only this camera's own pairing is reset. Deleting another device leaves local prefs
            // untouched.
            if (_state.value.isOwnCamera) {
                // The camera no longer exists server-side — reset this device's local role.
                appPreferences.saveMonitor()
            }

            _state.update { it.copy(isDeleting = false) }
            // The event goes into a buffered channel, so it is kept if no collector is active at
            // that moment.
            _events.send(DeviceSettingsEvent.DeviceDeleted)
        }
    }

    fun consumeTransientMessage() {
        _state.update { it.copy(transientMessage = null) }
    }

    fun consumeError() {
        _state.update { it.copy(errorMessage = null) }
    }

    companion object {
        private const val DEFAULT_NAME = "Камера"
        private const val TAG = "DeviceSettingsVM"

        /** Operator slider drags are coalesced into one PATCH per pause. */
        private const val SLIDER_DEBOUNCE_MS = 600L

        fun factory(
            deviceId: String,
            deviceRepository: DeviceRepository,
            appPreferences: AppPreferences,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                DeviceSettingsViewModel(
                    deviceId = deviceId,
                    deviceRepository = deviceRepository,
                    appPreferences = appPreferences,
                )
            }
        }
    }
}
