/*
 * Models events from the permissions screen; the only event asks to navigate to the camera with a
 * device id and name.
 */
package ru.fenrivan.camera.ui.permissions

sealed interface PermissionsEvent {
    data class NavigateToCamera(val deviceId: String, val name: String) : PermissionsEvent
}
