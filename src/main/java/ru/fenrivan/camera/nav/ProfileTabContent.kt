package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.components.BottomTab
import ru.fenrivan.camera.ui.scaffold.TabbedScaffold
import ru.fenrivan.camera.ui.settings.SettingsViewModel

/**
 * Profile tab: the [SettingsViewModel] content inside a [TabbedScaffold], plus the
 * add-camera dialog and the snackbar it reports to.
 */
internal class ProfileTabContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) : DestinationDefinition {
    /**
     * Runs on every recomposition of the profile destination. The remembered values below are kept
     * only while this destination stays in the composition.
     */
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Remembered with no key, so the flag survives recomposition and goes back to false only
            // when this destination leaves the composition.
            var showAddDialog by remember { mutableStateOf(false) }
            // One instance for the life of this destination. onSubmit must show its snackbar on
            // the same state that the SnackbarHost below observes.
            val snackbarHost = remember { SnackbarHostState() }
            // Composition-bound scope, cancelled when this destination leaves the composition,
            // which cancels any snackbar still waiting.
            val scope = rememberCoroutineScope()
            // Built again on every recomposition, but the owner uses it only when it holds no
            // SettingsViewModel yet. After that the stored instance is returned.
            val factory =
                SettingsViewModel.factory(
                    authRepository = container.authRepository,
                    deviceRepository = container.deviceRepository,
                    appPreferences = container.appPreferences,
                    tokenStorage = container.tokenStorage,
                )
            // There is no fallback owner, so composing this outside a ViewModelStoreOwner throws.
            // Owners without default extras get CreationExtras.Empty, so the factory must not rely
            // on any extra.
            val vm: SettingsViewModel = viewModel(factory = factory)
            // Rebuilt only when a different navController instance arrives, so the scaffold keeps
            // a stable callback otherwise.
            val onTabSelected: (BottomTab) -> Unit =
                remember(navController) {
                    { tab: BottomTab -> navigateToTab(navController, tab) }
                }
            val onAddCamera: () -> Unit = remember { { showAddDialog = true } }
            TabbedScaffold(
                currentTab = BottomTab.PROFILE,
                onTabSelected = onTabSelected,
                onAddClick = onAddCamera,
            ) { padding -> SettingsContent(padding, vm, navController) }
            SnackbarHost(snackbarHost)
            // The dialog and its remembered callbacks exist only while the flag is true.
            if (showAddDialog) {
                val onDismiss: () -> Unit = remember { { showAddDialog = false } }
                // Keyed on the scope instance so the lambda never launches into a cancelled scope
                // from an earlier composition.
                val onSubmit: (String) -> Unit =
                    remember(scope) {
                        { label: String ->
                            showAddDialog = false
                            // The dialog is closed before the launch, so it never waits on the
                            // snackbar, which suspends until dismissed.
                            scope.launch { showComingSoonSnackbar(snackbarHost, label) }
                        }
                    }
                AddCameraDialog(onDismiss = onDismiss, onSoon = onSubmit)
            }
    }
}
