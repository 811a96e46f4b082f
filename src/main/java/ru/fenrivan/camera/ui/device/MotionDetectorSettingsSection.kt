/*
 * Draws the motion-detection part of a device settings card from a DeviceSettingsUiState held in a
 * Compose State, and sends user edits back to DeviceSettingsViewModel. Because state.value is read
 * inside invoke, each new state the view model publishes recomposes the sensitivity label, slider
 * and audio toggle. The slider and toggle call view model setters. The onSave handler given to
 * ZonesEditor only passes a text to showSoon. The class keeps no state of its own, and invoke must
 * be called from a composable context.
 */
package ru.fenrivan.camera.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.settings.SettingToggleRow
import ru.fenrivan.camera.ui.theme.monoEyebrow

/**
 * The state passed in must be observable by Compose (for example collected from the view model)
 * for edits to show up. showSoon receives a user-facing text to display.
 */
internal class MotionDetectorSettingsSection(
    private val vm: DeviceSettingsViewModel,
    private val showSoon: (String) -> Unit,
    private val state: State<DeviceSettingsUiState>,
) {
    // Card body: motion sensitivity slider, clip audio toggle and the zones editor.
    @Composable
    operator fun invoke() {
        // invoke emits several siblings (this Column, two dividers, the toggle row and the zones
        // editor), so how they stack depends on the layout the caller places them in.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = FenrivanIcons.motion,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    "Чувствительность движения",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    modifier = Modifier,
                    text = state.value.motionSensitivity.toString(),
                    style = monoEyebrow,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(8.dp))
            // With a range of 1 to 10 and 8 steps, the slider has 10 positions (8 inner stops plus
            // both ends), one per integer. Snapping makes each value whole, so toInt maps it
            // exactly: a snap at 7f sends 7. onValueChange fires repeatedly while dragging, so the
            // setter is called for each position passed.
            Slider(
                value = state.value.motionSensitivity.toFloat(),
                onValueChange = { v -> vm.setMotionSensitivity(v.toInt()) },
                modifier = Modifier,
                valueRange = 1f..10f,
                steps = 8,
            )
            // SpaceBetween pins the first label under the slider's low end (1) and the second
            // under its high end (10).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    modifier = Modifier,
                    text = "МЯГКО",
                    style = monoEyebrow,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    modifier = Modifier,
                    text = "СТРОГО",
                    style = monoEyebrow,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        // The switch shows clipAudioEnabled and forwards each flip straight to the view model; the
        // shown value changes only after the view model updates the state.
        SettingToggleRow(
            FenrivanIcons.mic,
            "Звук в клипах",
            "Записывать звук в клипы движения",
            state.value.clipAudioEnabled,
            { v -> vm.setClipAudioEnabled(v) },
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        ZonesEditor(
            onSave = { showSoon("Зоны сохранены") },
        )
    }
}
