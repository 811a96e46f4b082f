/*
 * Wraps a Material 3 Scaffold with the app's bottom bar. It forwards the current tab and both
 * callbacks to that bar and gives content the inner padding the scaffold computes.
 */
package ru.fenrivan.camera.ui.scaffold

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.fenrivan.camera.ui.components.FenrivanBottomBar
import ru.fenrivan.camera.ui.components.BottomTab

@Composable
fun TabbedScaffold(
    currentTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    onAddClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The container color is taken from the theme, so the area behind content follows the active
    // color scheme.
    Scaffold(
        modifier = modifier,
        bottomBar = {
            FenrivanBottomBar(
                currentTab = currentTab,
                onTabSelected = onTabSelected,
                onAddClick = onAddClick,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        content = content,
    )
}
