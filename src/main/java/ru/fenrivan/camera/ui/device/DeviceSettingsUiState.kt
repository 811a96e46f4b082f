/*
 * Immutable state snapshot for the device settings screen; every field has a default, so a
 * no-argument constructor yields a blank state with an empty device ID.
 */
package ru.fenrivan.camera.ui.device

import ru.fenrivan.camera.data.storage.VideoQuality

data class DeviceSettingsUiState(
    val deviceId: String = "",
    val deviceName: String = "",
    val videoQuality: VideoQuality = VideoQuality.DEFAULT,
    val motionSensitivity: Int = 5,
    val clipAudioEnabled: Boolean = true,
    val isOwnCamera: Boolean = false,
    val isOnline: Boolean = false,
    val isDeleting: Boolean = false,
    val errorMessage: String? = null,
    val transientMessage: String? = null,
)
