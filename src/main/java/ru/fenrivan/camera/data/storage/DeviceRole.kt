package ru.fenrivan.camera.data.storage

/** Роль, в которой зарегистрировано устройство. */
enum class DeviceRole {
    CAMERA,
    MONITOR
}
