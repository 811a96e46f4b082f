/*
 * Two small rounded composables: Pill draws a text label clipped to a circle shape in caller-given
 * colours, and FeatureChip sets an icon beside a label on the theme's surfaceVariant. Neither
 * keeps state; each is drawn only from its arguments and the current MaterialTheme.
 */
package ru.fenrivan.camera.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.theme.monoEyebrow

/** A small rounded label in the given colours. */
@Composable
fun Pill(text: String, background: Color, foreground: Color, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size or placement applies before the clip and
    // background that form the pill, and padding after the background puts the space inside the
    // coloured area around the text.
    Text(
        text = text,
        color = foreground,
        style = monoEyebrow,
        modifier = modifier
            .clip(CircleShape)
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Icon and label on the raised surface, as in the role cards' feature rows. */
@Composable
fun FeatureChip(label: String, icon: ImageVector) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(scheme.surfaceVariant)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription and only decorates; the label beside it carries
        // the meaning, and both take colours from the theme rather than from arguments.
        Icon(icon, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(14.dp))
        Text(label, color = scheme.onSurface, style = MaterialTheme.typography.bodySmall)
    }
}
