/*
 * Shows a choice between a camera role and a monitor role for the device, driven by
 * RoleSelectionViewModel. The screen reads the view model's state for its loading flag and error
 * text, turns one-shot events from the view model into the two navigation callbacks, and shows
 * each error in a snackbar before telling the view model it has been consumed. Both cards come
 * from the private RoleCard composable and differ only in their text, feature chips, watermark
 * icon and the view model method they call. While state.loading is true both cards ignore clicks
 * and a spinner is drawn over them.
 */
package ru.fenrivan.camera.ui.role

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.fenrivan.camera.ui.components.FeatureChip
import ru.fenrivan.camera.ui.components.Pill

@Composable
fun RoleSelectionScreen(
    viewModel: RoleSelectionViewModel,
    onNavigateToPermissions: () -> Unit,
    onNavigateToMonitorHome: () -> Unit,
) {
    // Recomposes on every state emission, and collection pauses while the lifecycle is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the event collection starts once when the screen enters composition and
    // survives recompositions; it is cancelled when the screen leaves composition, so events
    // emitted after that are not handled here.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                RoleSelectionEvent.NavigateToPermissions -> onNavigateToPermissions()
                RoleSelectionEvent.NavigateToMonitorHome -> onNavigateToMonitorHome()
            }
        }
    }

    // Keyed on the error value, so each new non-null error restarts the effect. showSnackbar
    // suspends until the snackbar is dismissed or times out, so consumeError runs only after the
    // message has been shown. If the error changes while a snackbar is up, the effect is cancelled
    // and consumeError is not called for the old error. Because consuming is expected to clear the
    // key, the same text set again later shows again.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeError()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both cards take weight 1f, so they split the height left after the headline,
            // subtitle and spacer equally.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .padding(top = 32.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Что делаем\nс этим телефоном?",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    "Можно поменять позже в настройках",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))

                // Binding enabled to !state.loading makes clicks a no-op while a selection is in
                // progress, so a second tap cannot start another request.
                RoleCard(
                    eyebrow = "РЕЖИМ КАМЕРЫ",
                    title = "Камера",
                    description = "Это устройство будет снимать. Поставьте его в комнату или направьте на ребёнка/питомца.",
                    features = listOf("Ночной" to Icons.Outlined.Bedtime,
                        "Движение" to Icons.Outlined.DirectionsRun,
                        "Запись" to Icons.Outlined.FiberManualRecord),
                    watermark = Icons.Filled.Videocam,
                    enabled = !state.loading,
                    onClick = viewModel::selectCamera,
                    modifier = Modifier.weight(1f).defaultMinSize(minHeight = 220.dp),
                )

                RoleCard(
                    eyebrow = "РЕЖИМ ПРОСМОТРА",
                    title = "Монитор",
                    description = "Смотреть со своих камер. Подходит для основного телефона.",
                    features = listOf("Live" to Icons.Outlined.PlayCircle,
                        "Архив" to Icons.Outlined.History,
                        "Интерком" to Icons.Outlined.Mic),
                    watermark = Icons.Filled.PhoneAndroid,
                    enabled = !state.loading,
                    onClick = viewModel::selectMonitor,
                    modifier = Modifier.weight(1f).defaultMinSize(minHeight = 220.dp),
                )
            }

            // Declared after the column inside the same Box, so the spinner draws on top of the
            // cards. It does not catch touches itself; input is blocked only through the cards'
            // enabled flag.
            if (state.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * Draws one selectable role card with a faded background icon. The caller's modifier is applied
 * first, so weight and minimum height from the parent column size the card before fillMaxWidth and
 * the clipping apply.
 */
@Composable
private fun RoleCard(
    eyebrow: String,
    title: String,
    description: String,
    features: List<Pair<String, ImageVector>>,
    watermark: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rounded clip comes before background and clickable, so both the fill and the click
    // ripple follow the 22dp corners. The later clipping cuts off the part of the watermark that
    // its offset moves past the card edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .clipToBounds(),
    ) {
        // Bottom-end watermark, pushed partly outside the card
        Icon(
            watermark,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 32.dp, y = 32.dp)
                .size(200.dp),
        )

        // fillMaxSize gives the column a fixed height, which the weighted spacer below needs to
        // push the chip row to the bottom.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Pill(
                eyebrow,
                background = MaterialTheme.colorScheme.primaryContainer,
                foreground = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Push chip row to bottom; lets title and description anchor at the top.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips appear left to right in list order, each pair split into its label and
                // icon.
                features.forEach { (label, icon) ->
                    FeatureChip(label, icon)
                }
            }
        }
    }
}
