/*
 * Chooses what the home screen body shows from the current HomeUiState: a loading message, an
 * empty state, or the devices in the chosen layout. Every layout gets the same devices, image
 * loader and two callbacks. Opening a device passes only its id to onOpenViewer. Requesting its
 * menu stores the device in the shared deviceForMenu state, where other code holding that state
 * can read it.
 */
package ru.fenrivan.camera.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil.ImageLoader
import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.storage.HomeLayout

/**
 * A composable function of the BoxScope: Box content calls it with its scope (`content(this)`).
 * The scope argument is unused.
 */
internal class HomeScreenContent(
    private val snapshotImageLoader: ImageLoader,
    private val onOpenViewer: (String) -> Unit,
    private val state: State<HomeUiState>,
    private val deviceForMenu: MutableState<DeviceDto?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Loading is checked first, so while loading the devices stay hidden even if the list
        // already has entries.
        if (state.value.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Загрузка…")
            }
        } else if (state.value.devices.isEmpty()) {
            // The empty state appears only after loading has finished.
            EmptyState()
        } else {
            // Each HomeLayout value here maps to one layout composable, and all of them receive
            // identical arguments, so they differ only in presentation.
            when (state.value.layout) {
                HomeLayout.GRID ->
                    DeviceGrid(
                        devices = state.value.devices,
                        snapshotImageLoader = snapshotImageLoader,
                        onOpenViewer = { onOpenViewer(it.id) },
                        onRequestMenu = { deviceForMenu.value = it },
                    )
                HomeLayout.LIST ->
                    DeviceListLayout(
                        devices = state.value.devices,
                        snapshotImageLoader = snapshotImageLoader,
                        onOpenViewer = { onOpenViewer(it.id) },
                        onRequestMenu = { deviceForMenu.value = it },
                    )
                HomeLayout.LARGE ->
                    DeviceLargeLayout(
                        devices = state.value.devices,
                        snapshotImageLoader = snapshotImageLoader,
                        onOpenViewer = { onOpenViewer(it.id) },
                        onRequestMenu = { deviceForMenu.value = it },
                    )
            }
        }
    }
}
