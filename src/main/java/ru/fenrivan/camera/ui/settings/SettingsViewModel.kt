/*
 * Backs the settings screen with a state flow of settings and one-shot navigation events.
 * Construction fills the state from stored preferences and the saved token's email, then counts
 * devices in the background. Most user actions save a preference first and then copy the change
 * into the state. Toggling motion alerts resyncs AlertListenerService, and switching to the camera
 * role or logging out stops it. Slower work, such as deleting devices, clearing the cache and
 * logging out, runs in viewModelScope and reports back through the state or the events channel.
 */
package ru.fenrivan.camera.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.data.repo.AuthRepository
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.webrtc.CameraCapabilities

class SettingsViewModel(
    app: Application,
    private val authRepository: AuthRepository,
    private val deviceRepository: DeviceRepository,
    private val appPreferences: AppPreferences,
    private val tokenStorage: TokenStorage,
) : AndroidViewModel(app) {

    /**
     * Every change goes through update with copy, so each action replaces only its own fields and
     * leaves the rest of the screen state as it was.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Navigation and logout are sent as events rather than kept in the state, so receiveAsFlow
     * hands each one to a single collector and nothing is replayed. The buffer lets send return
     * without waiting for a collector.
     */
    private val _events = Channel<SettingsEvent>(Channel.BUFFERED)
    val events: Flow<SettingsEvent> = _events.receiveAsFlow()

    init {
        val role = appPreferences.loadRole()
        // The maximum resolution is only looked up for the CAMERA role. Every other role,
        // including no saved role, leaves it null.
        val maxRes = if (role == DeviceRole.CAMERA) {
            CameraCapabilities.getMaxSupportedResolution(getApplication())
        } else {
            null
        }
        // The name is the part of the email before '@', so "user@host" gives "user". An email
        // without '@' is used whole, and a missing email gives empty strings.
        val email = tokenStorage.load().userEmail.orEmpty()
        _state.value = SettingsUiState(
            email = email,
            name = email.substringBefore('@'),
            role = role,
            cameraDeviceName = appPreferences.loadCameraDeviceName(),
            videoQuality = appPreferences.loadVideoQuality(),
            maxResolution = maxRes,
            pushEnabled = appPreferences.loadPushEnabled(),
            motionAlertsEnabled = appPreferences.loadMotionAlertsEnabled(),
        )
        // This runs after the state has been filled in, so the later count update copies the
        // loaded values rather than the defaults.
        loadDevicesCount()
    }

    private fun loadDevicesCount() {
        viewModelScope.launch {
            // If the list call fails, devicesCount keeps its default value and no error is shown.
            runCatching { deviceRepository.list().size }
                .onSuccess { count ->
                    _state.update { it.copy(devicesCount = count) }
                }
        }
    }

    fun selectQuality(quality: VideoQuality) {
        appPreferences.saveVideoQuality(quality)
        // The quality message shares the message field with the cache messages. Calling
        // consumeQualitySavedMessage clears whichever one is showing.
        _state.update { it.copy(videoQuality = quality, message = "Качество изменено") }
    }

    fun consumeQualitySavedMessage() {
        _state.update { it.copy(message = null) }
    }

    fun togglePush(enabled: Boolean) {
        appPreferences.savePushEnabled(enabled)
        _state.update { it.copy(pushEnabled = enabled) }
    }

    fun toggleMotionAlerts(enabled: Boolean) {
        appPreferences.saveMotionAlertsEnabled(enabled)
        _state.update { it.copy(motionAlertsEnabled = enabled) }
        // This resync runs only after the new value has been saved and put into the state.
        AlertListenerService.sync(getApplication())
    }

    fun openCameraDeviceSettings() {
        // With no stored camera device id, the call does nothing and sends no event.
        val deviceId = appPreferences.loadCameraDeviceId() ?: return
        viewModelScope.launch {
            _events.send(SettingsEvent.NavigateToDeviceSettings(deviceId))
        }
    }

    fun openSubscription() {
        viewModelScope.launch {
            _events.send(SettingsEvent.NavigateToSubscription)
        }
    }

    /** Deletes the app cache directory and reports the result as a message. */
    fun clearCache() {
        viewModelScope.launch {
            val cleared = withContext(Dispatchers.IO) {
                runCatching {
                    // This yields false if cacheDir is null, if deleteRecursively could not remove
                    // every file, or if an exception is thrown.
                    getApplication<Application>().cacheDir?.deleteRecursively() ?: false
                }.getOrDefault(false)
            }
            _state.update {
                it.copy(
                    message = if (cleared) "Кэш очищен" else "Не удалось очистить кэш",
                )
            }
        }
    }

    /**
     * Переключение Camera → Monitor.
     * Камера снимается с регистрации (ошибки игнорируются), затем сохраняется роль монитора.
     */
    fun changeRoleToMonitor() {
        // The id is read before the coroutine starts, so the delete uses the id saved at the time
        // of the call.
        val deviceId = appPreferences.loadCameraDeviceId()
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Unregister camera from backend; failures other than cancellation are ignored
            if (deviceId != null) {
                try {
                    deviceRepository.delete(deviceId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so if the scope is cleared mid-delete the monitor
                    // role is never saved and no navigation happens.
                    throw e
                } catch (e: Throwable) {
                }
            }
            // Save new role
            appPreferences.saveMonitor()
            // The monitor role is saved and the service resynced even when the backend delete
            // failed.
            AlertListenerService.sync(getApplication())
            _state.update {
                it.copy(
                    role = DeviceRole.MONITOR,
                    cameraDeviceName = null,
                    isLoading = false,
                )
            }
            // Navigate
            _events.send(SettingsEvent.NavigateToMonitorHome)
        }
    }

    /**
     * Смена роли Monitor → Camera.
     * Сбрасывает сохранённую роль и возвращает к выбору роли.
     */
    fun changeRoleToCamera() {
        // Clearing the role and stopping the service happen at once, before the navigation event
        // is queued.
        appPreferences.clearRole()
        AlertListenerService.stop(getApplication())
        _state.update { it.copy(role = null, cameraDeviceName = null) }
        viewModelScope.launch {
            _events.send(SettingsEvent.NavigateToRoleSelection)
        }
    }

    fun logout() {
        _state.update { it.copy(isLoading = true) }
        AlertListenerService.stop(getApplication())
        viewModelScope.launch {
            // isLoading is reset and LoggedOut is sent only after logout returns normally.
            authRepository.logout()
            _state.update { it.copy(isLoading = false) }
            _events.send(SettingsEvent.LoggedOut)
        }
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    companion object {
        fun factory(
            authRepository: AuthRepository,
            deviceRepository: DeviceRepository,
            appPreferences: AppPreferences,
            tokenStorage: TokenStorage,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws ClassCastException if the application isn't an FenrivanApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as FenrivanApplication
                // The factory passes the same repository and storage instances to every view model
                // it creates.
                SettingsViewModel(app, authRepository, deviceRepository, appPreferences, tokenStorage)
            }
        }
    }
}
