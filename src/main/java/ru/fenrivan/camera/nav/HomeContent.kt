/*
 * Wraps the home screen as a callable destination: invoking it with scaffold padding renders
 * HomeScreen with the view model and the container's snapshot image loader, and turns the screen's
 * open and settings callbacks into navigation to the viewer or device-settings route for the given
 * id.
 */
package ru.fenrivan.camera.nav

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.home.HomeScreen
import ru.fenrivan.camera.ui.home.HomeViewModel

class HomeContent(
    private val vm: HomeViewModel,
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Remembering keyed on the controller keeps the same lambda instances across
        // recompositions instead of creating new ones each time.
        val onOpen: (String) -> Unit = remember(navController) { { id -> navController.navigate(Routes.viewer(id)) } }
        val onSettings: (String) -> Unit = remember(navController) { { id -> navController.navigate(Routes.deviceSettings(id)) } }
        HomeScreen(
            vm = vm,
            onOpen = onOpen,
            onSettings = onSettings,
            modifier = Modifier.padding(padding),
            snapshotImageLoader = container.snapshotImageLoader,
        )
    }
}
