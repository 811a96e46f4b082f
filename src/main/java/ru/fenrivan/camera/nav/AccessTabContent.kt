/*
 * Shows the access tab as a tabbed scaffold with an empty body, and opens the add-camera dialog in
 * place when the add action fires. Choosing an option in the dialog closes it and shows a
 * coming-soon snackbar. A remembered dialog flag, snackbar state and coroutine scope link the
 * scaffold, the dialog and the snackbar host.
 */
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
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.fenrivan.camera.ui.components.BottomTab
import ru.fenrivan.camera.ui.scaffold.TabbedScaffold

/**
 * Вкладка ACCESS под [TabbedScaffold] с bottom-nav.
 * FAB открывает диалог «Добавить камеру» по месту.
 */
@Composable
internal fun AccessTabContent(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Set to true by the scaffold's add action and back to false by either dialog callback.
    var showAddDialog by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    TabbedScaffold(
        currentTab = BottomTab.ACCESS,
        onTabSelected = { navigateToTab(navController, it) },
        onAddClick = { showAddDialog = true },
    ) { }
    // Bound to the same state object that the dialog's onSoon callback posts to.
    SnackbarHost(hostState = snackbar)

    // The dialog exists only while the flag is set. onSoon clears the flag first, so the dialog
    // closes at once, then shows the snackbar in a coroutine on the remembered scope.
    if (showAddDialog) {
        AddCameraDialog(
            onDismiss = { showAddDialog = false },
            onSoon = { label ->
                showAddDialog = false
                scope.launch { showComingSoonSnackbar(snackbar, label) }
            },
        )
    }
}
