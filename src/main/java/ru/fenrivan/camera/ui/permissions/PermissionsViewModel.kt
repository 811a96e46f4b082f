/*
 * Tracks camera, microphone, notification and battery permission statuses for a setup screen and,
 * on continue, registers this phone as a camera device. The screen pushes statuses through the
 * setters and observes state. onContinue reuses the device whose id is saved in preferences if the
 * server list still contains it, otherwise creates one. It then saves the result and emits a
 * one-shot navigation event. Failures land in state.error until consumeError clears it.
 */
package ru.fenrivan.camera.ui.permissions

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences

class PermissionsViewModel(
    app: Application,
    private val deviceRepository: DeviceRepository,
    private val appPreferences: AppPreferences,
) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(PermissionsUiState())
    val state: StateFlow<PermissionsUiState> = _state.asStateFlow()

    /**
     * A channel rather than state, so each navigation event is received once and not replayed to a
     * new collector. The buffer lets send proceed while no collector is active, until the buffer
     * fills.
     */
    private val _events = Channel<PermissionsEvent>(Channel.BUFFERED)
    val events: Flow<PermissionsEvent> = _events.receiveAsFlow()

    /**
     * Only camera and microphone gate continuation; notification and battery statuses are ignored
     * here. Read from the current value each time, so it is not observable.
     */
    val canContinue: Boolean
        get() = _state.value.cameraStatus == PermissionStatus.GRANTED &&
            _state.value.micStatus == PermissionStatus.GRANTED

    fun setCameraStatus(s: PermissionStatus) = _state.update { it.copy(cameraStatus = s) }
    fun setMicStatus(s: PermissionStatus) = _state.update { it.copy(micStatus = s) }
    fun setNotificationsStatus(s: PermissionStatus) = _state.update { it.copy(notificationsStatus = s) }
    fun setBatteryStatus(s: PermissionStatus) = _state.update { it.copy(batteryStatus = s) }

    /** Pre-API 33 has no POST_NOTIFICATIONS runtime — treat as granted. */
    fun bootstrapNotificationsForApi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            setNotificationsStatus(PermissionStatus.GRANTED)
        }
    }

    fun consumeError() = _state.update { it.copy(error = null) }

    fun onContinue() {
        // Guards against a double tap starting two registrations; the flag is set synchronously
        // before launch, so a second call returns here.
        if (_state.value.registering) return
        _state.update { it.copy(registering = true, error = null) }
        viewModelScope.launch {
            try {
                val deviceName = Build.MODEL ?: "Camera"
                val existingId = appPreferences.loadCameraDeviceId()

                // Try to reuse an existing device with the saved id
                var resolved: DeviceDto? = null
                if (existingId != null) {
                    // A failed list call counts as not found, so the flow falls through to
                    // creating a new device instead of reporting an error.
                    val list = runCatching { deviceRepository.list() }.getOrNull()
                    resolved = list?.firstOrNull { it.id == existingId }
                }
                if (resolved == null) {
                    resolved = deviceRepository.create(
                        CreateDeviceRequest(name = deviceName, model = Build.MODEL),
                    )
                }

                // Saved before navigating, so a later onContinue finds this id and reuses the
                // device instead of creating another.
                appPreferences.saveCamera(resolved.id, resolved.name)
                _state.update { it.copy(registering = false) }
                _events.send(PermissionsEvent.NavigateToCamera(resolved.id, resolved.name))
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the view model scope is not shown as a registration
                // error.
                throw e
            } catch (t: Throwable) {
                val msg = when (t) {
                    // ApiException is an IOException too, so it is checked first.
                    is ApiException -> t.message
                    is IOException -> "Нет сети — проверьте подключение"
                    else -> t.message ?: "Не удалось зарегистрировать устройство"
                }
                _state.update {
                    it.copy(
                        registering = false,
                        error = msg,
                    )
                }
            }
        }
    }

    companion object {
        fun factory(
            deviceRepository: DeviceRepository,
            appPreferences: AppPreferences,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The application comes from the creation extras supplied by the view model provider,
            // while the repository and preferences are captured from the factory call.
            initializer {
                // Throws ClassCastException if the application is not an FenrivanApplication.
                val app = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FenrivanApplication)
                PermissionsViewModel(app, deviceRepository, appPreferences)
            }
        }
    }
}
