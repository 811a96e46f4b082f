/*
 * Shows the motion-event list from EventsViewModel: a row of filter chips, pull-to-refresh, and
 * events grouped under header labels, with each row passed to onEventClick. It also holds shared
 * helpers: labelForKind maps a detected-object kind to a Russian label, and formatFullDate prints
 * epoch milliseconds as a full Russian date in the device's time zone. State flows one way: the
 * view model's state drives the UI, and chips, pulls and error dismissal call back into the view
 * model.
 */
package ru.fenrivan.camera.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/** Событие движения по видам: PERSON / CAR / ANIMAL, иначе «Движение» (как в уведомлениях). */
fun labelForKind(kind: String): String = when (kind) {
    "PERSON" -> "Человек"
    "CAR" -> "Транспорт"
    "ANIMAL" -> "Животное"
    else -> "Движение"
}

/**
 * The Russian locale gives the month names in the full-date pattern; the time-only pattern has no
 * words but uses the same locale.
 */
private val ruLocale = Locale.forLanguageTag("ru")
private val fullDate = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", ruLocale)
private val timeOnly = DateTimeFormatter.ofPattern("HH:mm", ruLocale)

/** Epoch millis → «16 декабря 2026, 14:05» in the local time zone. */
fun formatFullDate(ms: Long): String = fullDate.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(
    modifier: Modifier = Modifier,
    viewModel: EventsViewModel,
    onEventClick: (MotionEventDto) -> Unit,
) {
    // With the by delegate, state re-reads the current value on each access; collection pauses
    // while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scheme = MaterialTheme.colorScheme

    // Each error is shown once: the effect is keyed on its text, and after the snackbar goes away
    // consumeError clears it, which changes the key and ends the effect.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbar.showSnackbar(it)
            viewModel.consumeError()
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Text(
                "События",
                color = scheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 8.dp),
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per EventFilter entry; the chip equal to state.filter is selected, and
                // a tap passes its filter to setFilter.
                EventsViewModel.EventFilter.entries.forEach { f ->
                    FilterChip(
                        selected = state.filter == f,
                        onClick = { viewModel.setFilter(f) },
                        label = { Text(f.label) },
                    )
                }
            }
            // weight(1f) gives the list the height left below the title and chips.
            // state.refreshing drives the pull indicator, while state.loading below replaces the
            // whole list with a centred spinner.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                if (state.loading) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = scheme.primary)
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // With no groups, a single placeholder text is the list's only content.
                        if (state.groups.isEmpty()) {
                            item {
                                Text(
                                    "Событий пока нет",
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        // Keys must be unique across the whole list: each header uses its group
                        // label and each row its event id, which also ties scroll position to
                        // items when the list changes.
                        state.groups.forEach { group ->
                            item(key = group.label) {
                                Text(
                                    group.label,
                                    color = scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                            }
                            items(group.events, key = { it.id }) { event -> EventRow(event, onEventClick) }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun EventRow(event: MotionEventDto, onClick: (MotionEventDto) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // When parseIsoSafe returns null, the row uses 0 ms, so the time shown is the epoch instant in
    // the local zone; at UTC+3, for example, it reads 03:00.
    val ts = parseIsoSafe(event.timestamp) ?: 0L
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(scheme.surface)
            .clickable { onClick(event) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(FenrivanIcons.motion, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // detectedObject goes through the same kind-to-label mapping, so unknown kinds read
            // «Движение».
            Text(labelForKind(event.detectedObject), color = scheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            // A falsePositive event gets a « · ложное» suffix after the camera name.
            Text(
                event.cameraName + if (event.falsePositive) " · ложное" else "",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only hours and minutes in the local zone are shown, using the shared time-only
        // formatter.
        Text(
            timeOnly.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
