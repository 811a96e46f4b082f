/*
 * Sealed, so a when over these settings events needs no else branch.
 */
package ru.fenrivan.camera.ui.settings

sealed interface SettingsEvent {
    data object LoggedOut : SettingsEvent
    data object NavigateToRoleSelection : SettingsEvent
    data object NavigateToMonitorHome : SettingsEvent
    data object NavigateToSubscription : SettingsEvent
    /**
     * Sole variant carrying data.
     */
    data class NavigateToDeviceSettings(val deviceId: String) : SettingsEvent
}
