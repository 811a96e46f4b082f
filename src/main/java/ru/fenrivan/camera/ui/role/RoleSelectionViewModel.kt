/*
 * Handles the role choice. Picking monitor saves it through appPreferences, and each choice sends
 * a one-shot navigation event over a channel that the UI collects as events. Screen state is held
 * in a StateFlow that consumeError resets, and the factory builds the view model from its two
 * dependencies.
 */
package ru.fenrivan.camera.ui.role

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences

class RoleSelectionViewModel(
    @Suppress("UNUSED_PARAMETER")
    deviceRepository: DeviceRepository,
    private val appPreferences: AppPreferences,
) : ViewModel() {

    private val _state = MutableStateFlow(RoleSelectionUiState())
    val state: StateFlow<RoleSelectionUiState> = _state.asStateFlow()

    /**
     * The buffered channel lets send return at once while no collector is active, and
     * receiveAsFlow hands each event to exactly one collector.
     */
    private val _events = Channel<RoleSelectionEvent>(Channel.BUFFERED)
    val events: Flow<RoleSelectionEvent> = _events.receiveAsFlow()

    fun selectMonitor() {
        // The monitor choice is saved before its event is sent, while the camera path saves
        // nothing here.
        appPreferences.saveMonitor()
        viewModelScope.launch { _events.send(RoleSelectionEvent.NavigateToMonitorHome) }
    }

    fun selectCamera() {
        viewModelScope.launch { _events.send(RoleSelectionEvent.NavigateToPermissions) }
    }

    fun consumeError() {
        _state.update { it.copy(loading = false, error = null) }
    }

    /**
     * Replaces the value with block applied to the current value.
     */
    private fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        value = block(value)
    }

    companion object {
        fun factory(
            deviceRepository: DeviceRepository,
            appPreferences: AppPreferences,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RoleSelectionViewModel(deviceRepository, appPreferences) as T
        }
    }
}
