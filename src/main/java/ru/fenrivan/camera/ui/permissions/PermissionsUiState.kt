package ru.fenrivan.camera.ui.permissions

/**
 * Состояние экрана разрешений.
 */
data class PermissionsUiState(
    val cameraStatus: PermissionStatus = PermissionStatus.PENDING,
    val micStatus: PermissionStatus = PermissionStatus.PENDING,
    val notificationsStatus: PermissionStatus = PermissionStatus.PENDING,
    val batteryStatus: PermissionStatus = PermissionStatus.PENDING,
    val localNetworkStatus: PermissionStatus = PermissionStatus.GRANTED,

    /** true — идёт регистрация. */
    val registering: Boolean = false,

    val error: String? = null,
)
