package ru.fenrivan.camera.ui.home

import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.storage.HomeLayout

/**
 * Defaults describe the state before the first load: no devices, online state still pending, grid
 * layout.
 */
data class HomeUiState(
    val devices: List<DeviceDto> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val loggedOut: Boolean = false,
    /** Идентификаторы устройств, которые сейчас онлайн. */
    val onlineDeviceIds: Set<String> = emptySet(),
    /** `true`, пока онлайн-состояние устройств ещё не определено. */
    val onlineSnapshotPending: Boolean = true,
    val layout: HomeLayout = HomeLayout.GRID,
)
