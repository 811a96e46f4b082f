/*
 * Builds the Events tab screen: it gets an EventsViewModel from a factory bound to the container's
 * event repository, renders the shared tabbed scaffold with EventsScreenContent as its body, and
 * adds a snackbar host. The add button only sets a remembered flag that shows AddCameraDialog.
 * Saving from the dialog clears the flag and launches a coroutine that passes the label and the
 * host state to showComingSoonSnackbar.
 */
package ru.fenrivan.camera.nav

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.components.BottomTab
import ru.fenrivan.camera.ui.events.EventsViewModel
import ru.fenrivan.camera.ui.scaffold.TabbedScaffold

/**
 * Экран «События» (вкладка нижней навигации).
 */
class EventsTabContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun Content() {
        val factory = EventsViewModel.factory(container.eventRepository)
        // The factory is only used the first time; later recompositions get the same stored view
        // model.
        val vm: EventsViewModel = viewModel(factory = factory)
        var showAddDialog by remember { mutableStateOf(false) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // Keyed on navController, so the lambda is rebuilt only when the controller changes.
        val onTabSelected = remember(navController) { { tab: BottomTab -> navigateToTab(navController, tab) } }
        val onAddClick = remember { { showAddDialog = true } }
        TabbedScaffold(
            currentTab = BottomTab.EVENTS,
            onTabSelected = onTabSelected,
            onAddClick = onAddClick,
            content = { EventsScreenContent(vm, navController)(it) },
        )
        SnackbarHost(hostState = snackbarHostState)
        if (showAddDialog) {
            // This is remembered inside the if, so it is dropped when the dialog closes and
            // rebuilt when it opens again.
            val onDismiss = remember { { showAddDialog = false } }
            val onSave = remember(scope) {
                { label: String ->
                    showAddDialog = false
                    // Showing a snackbar suspends, so it runs in the composition's scope, which is
                    // cancelled when Content leaves composition.
                    scope.launch {
                        showComingSoonSnackbar(snackbarHostState, label)
                    }
                    // Without this, the lambda would return the Job from launch instead of Unit.
                    Unit
                }
            }
            AddCameraDialog(onDismiss = onDismiss, onSoon = onSave)
        }
    }
}
