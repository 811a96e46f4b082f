package ru.fenrivan.camera.ui.settings

import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Every field has a default, so SettingsUiState() is a valid starting state and updates can copy()
 * single fields.
 */
data class SettingsUiState(
    val email: String = "",
    val handle: String = "",
    val currentRole: DeviceRole? = null,
    val cameraDeviceName: String? = null,
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val videoQuality: VideoQuality = VideoQuality.DEFAULT,
    val cameraMaxResolution: Pair<Int, Int>? = null,
    val qualitySavedMessage: String? = null,
    val devicesCount: Int? = null,
    val pushEnabled: Boolean = true,
    val motionAlertsEnabled: Boolean = true,
)
