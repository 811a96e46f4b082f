/*
 * Collects PermissionsEvent values from a flow and turns each NavigateToCamera into a call to
 * onNavigateToCamera, passing its deviceId and name.
 */
package ru.fenrivan.camera.ui.permissions

import kotlinx.coroutines.flow.FlowCollector

internal class NavigationCollector(
    private val onNavigateToCamera: (deviceId: String, name: String) -> Unit,
) : FlowCollector<PermissionsEvent> {

    override suspend fun emit(value: PermissionsEvent) {
        when (value) {
            is PermissionsEvent.NavigateToCamera ->
                onNavigateToCamera(value.deviceId, value.name)
        }
    }
}
