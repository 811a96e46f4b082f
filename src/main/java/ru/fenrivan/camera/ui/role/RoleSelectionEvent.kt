/*
 * One-shot navigation signals the role view model sends after a choice.
 */
package ru.fenrivan.camera.ui.role

sealed interface RoleSelectionEvent {
    data object NavigateToMonitorHome : RoleSelectionEvent
    data object NavigateToPermissions : RoleSelectionEvent
}
