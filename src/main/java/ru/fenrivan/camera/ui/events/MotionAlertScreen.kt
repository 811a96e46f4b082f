/*
 * Shows the detail screen for one motion event, driven entirely by the state that
 * MotionAlertViewModel exposes. MotionAlertScreen collects that state, turns each toast into a
 * snackbar and picks one of four bodies: a spinner, an error with retry, a not-found message, or
 * EventDetails. EventDetails lays out either the clip player or the static EventPreview, then the
 * camera name, date, duration, TimelineMini and the action buttons. Data flows down as parameters,
 * and each user action flows back up as a callback into the view model or into the screen's
 * snackbar.
 */
package ru.fenrivan.camera.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.launch
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.ui.components.FenrivanButton
import ru.fenrivan.camera.ui.components.FenrivanButtonStyle
import ru.fenrivan.camera.ui.components.Pill
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.theme.fenrivanWarn
import ru.fenrivan.camera.ui.theme.monoEyebrow
import ru.fenrivan.camera.ui.theme.numericStyle

/**
 * tokenStorage is not read here; it is handed down to the clip player together with the view
 * model's forced token refresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MotionAlertScreen(
    vm: MotionAlertViewModel,
    tokenStorage: TokenStorage,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and picks
    // up the latest state again when the screen returns.
    val state by vm.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions; a fresh instance on each
    // recomposition would drop the snackbar being shown.
    val snackbar = remember { SnackbarHostState() }
    // Scope tied to this composable, used by onComingSoon to show snackbars from plain click
    // callbacks that cannot suspend.
    val scope = rememberCoroutineScope()
    // Read once here and shared by the top bar, the scaffold and every branch below.
    val scheme = MaterialTheme.colorScheme

    // Keyed on the toast value: showSnackbar suspends until the snackbar is dismissed or times
    // out, so consumeToast runs only afterwards; if a different toast arrives first, this effect
    // is cancelled and restarted with the new value.
    LaunchedEffect(state.toast) {
        state.toast?.let {
            snackbar.showSnackbar(it)
            vm.consumeToast()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Событие") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The right-pointing chevron turned by 180 degrees serves as the back
                        // arrow.
                        Icon(
                            imageVector = FenrivanIcons.chevronRight,
                            contentDescription = "Назад",
                            modifier = Modifier.rotate(180f),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = scheme.background,
                    navigationIconContentColor = scheme.onSurface,
                    titleContentColor = scheme.onSurface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = scheme.background,
    ) { inner ->
        when {
            // Branch order matters: loading wins over an error or event that may also be set, and
            // an error wins over a missing event.
            state.loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = scheme.primary) }

            state.error != null -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(horizontal = 32.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Icon, message and retry button are stacked and centred with 12 dp gaps inside
                // the 32 dp side padding.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = FenrivanIcons.wifiOff,
                        contentDescription = null,
                        tint = fenrivanWarn,
                        modifier = Modifier.size(48.dp),
                    )
                    // The branch condition has already checked error for null; the !! is needed
                    // because a property read through a delegate cannot be smart-cast.
                    Text(
                        text = state.error!!,
                        color = scheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Retry goes to the view model; this screen only changes when the resulting
                    // state does.
                    FenrivanButton(
                        "Повторить",
                        onClick = { vm.retry() },
                        style = FenrivanButtonStyle.SECONDARY,
                    )
                }
            }

            // Reached when loading has finished without an error but no event is present.
            state.event == null -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Событие не найдено",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            else -> EventDetails(
                event = state.event!!,
                tokenStorage = tokenStorage,
                onForceTokenRefresh = { vm.forceTokenRefresh() },
                marking = state.marking,
                onMarkFalsePositive = vm::markFalsePositive,
                onComingSoon = { label ->
                    scope.launch { snackbar.showSnackbar("$label — coming soon") }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .padding(horizontal = 16.dp),
            )
        }
    }
}

/**
 * Lays out a loaded event; marking disables the false-positive button while a request runs, and
 * onComingSoon receives a label for actions that only announce themselves.
 */
@Composable
private fun EventDetails(
    event: MotionEventDto,
    tokenStorage: TokenStorage,
    onForceTokenRefresh: suspend () -> Unit,
    marking: Boolean,
    onMarkFalsePositive: () -> Unit,
    onComingSoon: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // When parseIsoSafe returns null, 0 ms is passed on to formatFullDate rather than hiding the
    // date line.
    val tsMs = parseIsoSafe(event.timestamp) ?: 0L

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Preview / player area (16:9): the clip player when the event has a clip,
        // otherwise a styled preview with an "unavailable" hint.
        if (event.hasClip) {
            // The player gets the event id, token storage and the suspend refresh callback; its
            // modifier gives it the same 16:9 frame with 22 dp corners as EventPreview, so both
            // branches take the same space.
            EventClipPlayer(
                eventId = event.id,
                tokenStorage = tokenStorage,
                onForceTokenRefresh = onForceTokenRefresh,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(scheme.surfaceVariant),
            )
        } else {
            // Without a clip, the static preview is followed by a hint that the clip was not
            // recorded or is still uploading.
            EventPreview(event = event)
            Text(
                text = "Видеоклип недоступен — не записан или ещё загружается",
                color = scheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Title + meta
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = event.cameraName,
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (event.falsePositive) {
                    // The spacer sits inside the if, so no gap is left after the camera name when
                    // the badge is absent.
                    Spacer(Modifier.width(8.dp))
                    Pill(text = "Ложное", background = fenrivanWarn.copy(alpha = 0.18f), foreground = fenrivanWarn)
                }
            }
            // Duration is printed raw in seconds, so 20 becomes "длительность 20 с" after the
            // date.
            Text(
                text = formatFullDate(tsMs) + " · длительность ${event.duration} с",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Built from the duration alone; it does not follow any playback position.
        TimelineMini(durationSec = event.duration)

        // Adds 4 dp to the column's 14 dp spacing before the buttons.
        Spacer(Modifier.height(4.dp))

        // Both buttons take weight 1f, so they split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Download and share only call onComingSoon, which shows "<label> — coming soon" in
            // the snackbar.
            FenrivanButton(
                "Скачать",
                onClick = { onComingSoon("Скачивание") },
                modifier = Modifier.weight(1f),
                style = FenrivanButtonStyle.SECONDARY,
                icon = { Icon(FenrivanIcons.download, contentDescription = null) },
            )
            FenrivanButton(
                "Поделиться",
                onClick = { onComingSoon("Поделиться") },
                modifier = Modifier.weight(1f),
                style = FenrivanButtonStyle.SECONDARY,
                icon = { Icon(FenrivanIcons.share, contentDescription = null) },
            )
        }
        // Label priority puts an already marked event before a running request, so
        // falsePositive=true with marking=true still shows the already-marked text; the button is
        // disabled in both cases, so no second request starts from here.
        FenrivanButton(
            when {
                event.falsePositive -> "Уже отмечено как ложное"
                marking -> "Отмечаем…"
                else -> "Ложное"
            },
            onClick = onMarkFalsePositive,
            modifier = Modifier.fillMaxWidth(),
            style = FenrivanButtonStyle.GHOST,
            icon = { Icon(FenrivanIcons.close, contentDescription = null) },
            enabled = !event.falsePositive && !marking,
        )
    }
}

/**
 * Static 16:9 preview for events without a clip: a faint camera icon, a highlight frame and a tag
 * with the detected object and confidence.
 */
@Composable
private fun EventPreview(event: MotionEventDto) {
    val scheme = MaterialTheme.colorScheme
    // BoxWithConstraints exposes maxWidth and maxHeight, which size and place the frame as
    // fractions of the preview.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(22.dp))
            .background(scheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenrivanIcons.camera,
            contentDescription = null,
            tint = scheme.onSurfaceVariant.copy(alpha = 0.3f),
            modifier = Modifier.size(64.dp),
        )
        // Fixed, approximate bounding box; its position is not taken from the event.
        val w = maxWidth
        // With 42% + 40% across and 30% + 55% down, the frame ends at 82% of the width and 85% of
        // the height, so it stays inside the preview.
        val h = maxHeight
        Box(
            // Offsets count from the top-left corner, not from the centre that the parent aligns to.
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = w * 0.42f, y = h * 0.30f)
                .size(width = w * 0.40f, height = h * 0.55f)
                .clip(RoundedCornerShape(8.dp))
                .border(width = 3.dp, color = scheme.primary, shape = RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            val confidence = event.confidence
            // Confidence is scaled and truncated by toInt, so 0.876 gives " 87%"; a null
            // confidence leaves only the label.
            val confidenceTxt = if (confidence != null) " ${(confidence * 100).toInt()}%" else ""
            // The negative offset lifts the tag 22 dp above the frame's top edge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = (-22).dp)
                    .background(scheme.primary, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // The label text is upper-cased with Locale.ROOT, so the result does not depend on
                // the device language.
                Text(
                    text = "${labelForKind(event.detectedObject).uppercase(Locale.ROOT)}$confidenceTxt",
                    color = scheme.onPrimary,
                    style = monoEyebrow,
                )
            }
        }
    }
}

/**
 * Static bar that adds 5 s before and 5 s after the event; the filled part ends where the trailing
 * 5 s begin.
 */
@Composable
private fun TimelineMini(durationSec: Int) {
    val scheme = MaterialTheme.colorScheme
    // A 20 s event gives a total of 30; coerceAtLeast(1) keeps the divisor in fillFraction above
    // zero.
    val total = (durationSec + 5 + 5).coerceAtLeast(1)
    // For 20 s this is (20 + 5) / 30 ≈ 0.83; for 0 s it is 5 / 10 = 0.5.
    val fillFraction = ((durationSec + 5).toFloat() / total)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("00:00", color = scheme.onSurfaceVariant, style = numericStyle)
        Spacer(Modifier.width(8.dp))
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The width is needed in dp because the thumb is placed with offset, which takes a
            // distance rather than a fraction.
            val trackWidth = maxWidth
            // Full-width grey track; the primary fill in the next box is drawn over it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(scheme.surfaceVariant),
            )
            Box(
                Modifier
                    .fillMaxWidth(fillFraction)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(scheme.primary),
            )
            // Subtracting 6 dp, half the 12 dp thumb, centres it on the fill's end; at 0.83 of a
            // 300 dp track its left edge lands near 243 dp.
            Box(
                Modifier
                    .offset(x = trackWidth * fillFraction - 6.dp, y = 0.dp)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(scheme.onPrimary)
                    .border(width = 2.dp, color = scheme.primary, shape = CircleShape),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The right label shows the padded total, not the event's duration, so a 30 s total reads
        // "00:30".
        Text(formatMmss(total), color = scheme.onSurfaceVariant, style = numericStyle)
    }
}

/**
 * Splits seconds into two-digit minutes and seconds without carrying into hours: 125 gives
 * "02:05", 3700 gives "61:40".
 */
private fun formatMmss(totalSec: Int): String {
    val mm = totalSec / 60
    val ss = totalSec % 60
    return "%02d:%02d".format(mm, ss)
}
