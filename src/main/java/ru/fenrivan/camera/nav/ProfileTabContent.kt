@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionScopedCoroutineScopeCanceller
import androidx.compose.runtime.cache
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.coroutines.EmptyCoroutineContext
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
) : (
    AnimatedContentScope,
    NavBackStackEntry,
    Composer,
    Int,
) -> Unit {
    /**
     * Runs on every recomposition of the profile destination. The remembered values below are kept
     * only while this destination stays in the composition.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1301155001,
                    changed,
                    -1,
                    "ru.fenrivan.camera.nav.FenrivanNavHost.<anonymous>.<anonymous>.<anonymous> (FenrivanNavHost.kt:461)",
                )
            }
            composer.startReplaceGroup(-1226433435)
            // Cached with no key, so the flag survives recomposition and goes back to false only
            // when this destination leaves the composition.
            var showAddDialog by composer.cache(false) { mutableStateOf(false) }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1226431453)
            // One instance for the life of this destination. onSubmit must show its snackbar on
            // the same state that the SnackbarHost below observes.
            val snackbarHost = composer.cache(false) { SnackbarHostState() }
            composer.endReplaceGroup()
            // Composition-bound scope, cancelled when this destination leaves the composition.
            val scope =
                composer.cache(false) {
                    // The canceller stops this scope when the destination leaves, which cancels
                    // any snackbar still waiting.
                    CompositionScopedCoroutineScopeCanceller(
                        createCompositionCoroutineScope(EmptyCoroutineContext, composer),
                    )
                }.coroutineScope
            // Built again on every recomposition, but the owner uses it only when it holds no
            // SettingsViewModel yet. After that the stored instance is returned.
            val factory =
                SettingsViewModel.factory(
                    authRepository = container.authRepository,
                    deviceRepository = container.deviceRepository,
                    appPreferences = container.appPreferences,
                    mediaTokenStorage = container.tokenStorage,
                )
            composer.startReplaceableGroup(1729797275)
            // There is no fallback owner, so composing this outside a ViewModelStoreOwner throws.
            val viewModelStoreOwner =
                LocalViewModelStoreOwner.getCurrent(composer, 6)
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
            // Owners without default extras get CreationExtras.Empty, so the factory must not rely
            // on any extra.
            val extras =
                if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
                    viewModelStoreOwner.defaultViewModelCreationExtras
                } else {
                    CreationExtras.Empty
                }
            val vm: SettingsViewModel =
                viewModel(SettingsViewModel::class, viewModelStoreOwner, null, factory, extras, composer, 0, 0)
            composer.endReplaceableGroup()
            composer.startReplaceGroup(-1226415089)
            // Rebuilt only when a different navController instance arrives, so the scaffold keeps
            // a stable callback otherwise.
            val onTabSelected: (BottomTab) -> Unit =
                composer.cache(composer.changedInstance(navController)) {
                    { tab: BottomTab -> navigateToTab(navController, tab) }
                }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1226412709)
            val onAddCamera: () -> Unit = composer.cache(false) { { showAddDialog = true } }
            composer.endReplaceGroup()
            TabbedScaffold(
                BottomTab.PROFILE,
                onTabSelected,
                onAddCamera,
                null,
                rememberComposableLambda(
                    -1752543235,
                    true,
                    ProfileTabScaffoldContent(vm, navController),
                    composer,
                    54,
                ),
                composer,
                24966,
                8,
            )
            SnackbarHost(snackbarHost, null, null, composer, 6, 6)
            // The dialog and its cached callbacks exist only while the flag is true.
            if (showAddDialog) {
                composer.startReplaceGroup(-1226363844)
                val onDismiss: () -> Unit = composer.cache(false) { { showAddDialog = false } }
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1226361918)
                // Keyed on the scope instance so the lambda never launches into a cancelled scope
                // from an earlier composition.
                val onSubmit: (String) -> Unit =
                    composer.cache(composer.changedInstance(scope)) {
                        { label: String ->
                            showAddDialog = false
                            // The dialog is closed before the launch, so it never waits on the
                            // snackbar, which suspends until dismissed.
                            scope.launch { showLabelSnackbar(snackbarHost, label) }
                        }
                    }
                composer.endReplaceGroup()
                AddCameraDialog(onDismiss, onSubmit, composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
    }
}
