/*
 * Holds settings UI state as immutable values, so updates go through copy.
 */
package ru.fenrivan.camera.ui.settings

import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Every property has a default, so SettingsUiState() is a valid starting state. Nullable fields
 * start null, and both alert toggles start true.
 */
data class SettingsUiState(
    val email: String = "",
    val name: String = "",
    val role: DeviceRole? = null,
    val cameraDeviceName: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val videoQuality: VideoQuality = VideoQuality.DEFAULT,
    val maxResolution: Pair<Int, Int>? = null,
    val message: String? = null,
    val devicesCount: Int? = null,
    val pushEnabled: Boolean = true,
    val motionAlertsEnabled: Boolean = true,
)
