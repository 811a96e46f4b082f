/*
 * Shared buttons. FenrivanButton maps a style to container and content colours on a Material3
 * Button with a 52 dp minimum height and 16 dp corners, and puts an optional spinner or icon
 * before the label. FenrivanButtonFull is the same button stretched to full width.
 */
package ru.fenrivan.camera.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * PRIMARY is filled with the accent, SECONDARY with the raised surface, GHOST is outlined.
 * Disabled buttons are dimmed; a loading button keeps its colours, shows a spinner in place of the
 * icon and ignores taps.
 */
@Composable
fun FenrivanButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: FenrivanButtonStyle = FenrivanButtonStyle.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val (container, content) = when (style) {
        FenrivanButtonStyle.PRIMARY -> scheme.primary to scheme.onPrimary
        FenrivanButtonStyle.SECONDARY -> scheme.surfaceVariant to scheme.onSurface
        FenrivanButtonStyle.GHOST -> Color.Transparent to scheme.onSurface
    }
    // Loading disables the Button, so its disabled colours are used. dim = 1f keeps them equal to
    // the normal ones, while a plain disabled button uses 40 % alpha. For example, a disabled
    // PRIMARY button has container alpha 1 * 0.4 = 0.4.
    val dim = if (loading) 1f else 0.4f
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = container.alpha * dim),
            disabledContentColor = content.copy(alpha = dim),
        ),
        border = if (style == FenrivanButtonStyle.GHOST) BorderStroke(1.dp, scheme.outline) else null,
    ) {
        // The spinner takes the icon's place and uses the content colour.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = content, strokeWidth = 2.dp)
        else icon?.invoke()
        // The 8 dp gap appears only when a spinner or icon sits before the text.
        if (loading || icon != null) Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** [FenrivanButton] stretched to the full width. */
@Composable
fun FenrivanButtonFull(
    label: String,
    onClick: () -> Unit,
    style: FenrivanButtonStyle = FenrivanButtonStyle.PRIMARY,
    leadingIcon: (@Composable () -> Unit)? = null,
) = FenrivanButton(label, onClick, Modifier.fillMaxWidth(), style, icon = leadingIcon)
