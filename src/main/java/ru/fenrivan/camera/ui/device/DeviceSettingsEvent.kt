/*
 * Sealed set of events whose only member signals a device was deleted.
 */
package ru.fenrivan.camera.ui.device

sealed interface DeviceSettingsEvent {
    data object DeviceDeleted : DeviceSettingsEvent
}
