/*
 * Provides two kinds of settings row built on the private RowFrame, which draws an icon tile, a
 * title, optional sub text and a trailing slot filled by the caller. SettingRow passes a clickable
 * modifier into the frame and puts a chevron in the slot. SettingToggleRow passes a plain
 * modifier, so only its switch reacts to touch. Both rows share one layout, so spacing and icon
 * styling change in one place.
 */
package ru.fenrivan.camera.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.ui.theme.monoEyebrow

/** Settings row: icon, title, optional sub text and a chevron; the whole row is clickable. */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    sub: String? = null,
    subColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before the frame's fillMaxWidth and padding, so the touch
    // target and ripple cover the whole padded row.
    RowFrame(icon, title, sub, subColor, Modifier.clickable(onClick = onClick)) {
        Icon(FenrivanIcons.chevron, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Settings row with a switch. [mono] draws the switch in the monochrome foreground instead of the
 * accent; [soon] marks a not-yet-available option: a "СКОРО" label and a disabled switch.
 */
@Composable
fun SettingToggleRow(
    icon: ImageVector,
    title: String,
    sub: String? = null,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    mono: Boolean = false,
    soon: Boolean = false,
) {
    // A plain Modifier leaves the row itself unclickable: tapping the title does nothing, and only
    // the switch toggles.
    RowFrame(icon, title, sub, MaterialTheme.colorScheme.onSurfaceVariant, Modifier) {
        if (soon) {
            Text("СКОРО", style = monoEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
        }
        // In mono mode only the checked track and thumb colours are replaced; every other switch
        // colour keeps its default.
        val colors = if (mono) {
            SwitchDefaults.colors(
                checkedTrackColor = MaterialTheme.colorScheme.onSurface,
                checkedThumbColor = MaterialTheme.colorScheme.surface,
            )
        } else {
            SwitchDefaults.colors()
        }
        // A disabled switch still shows checked but ignores taps, so onChange is never called
        // while soon is set.
        Switch(checked = checked, onCheckedChange = onChange, enabled = !soon, colors = colors)
    }
}

/**
 * subColor tints both the icon and the sub text, so a caller that passes a custom colour to
 * SettingRow recolours the icon as well.
 */
@Composable
private fun RowFrame(
    icon: ImageVector,
    title: String,
    sub: String?,
    subColor: Color,
    modifier: Modifier,
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = subColor)
        }
        Spacer(Modifier.width(12.dp))
        // The text column takes the width left after the icon tile and the trailing content, so
        // the trailing element stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            // With no sub text the row holds only the title and comes out shorter.
            if (sub != null) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = subColor)
            }
        }
        trailing()
    }
}
