package ru.fenrivan.camera.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.theme.monoEyebrow

// Semi-transparent dark chip, blurred on API 31+, with the same translucent
// fill on older devices. The optional `leadingDot` draws a small coloured
// dot before the content.
@Composable
fun GlassChip(
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    leadingDot: Color? = null,
    content: @Composable () -> Unit
) {
    // Clipping comes before blur and background so both stay inside the shape. The fixed 26dp
    // height also applies to the rounded block variant.
    val base = modifier
        .defaultMinSize(minHeight = 26.dp)
        .height(26.dp)
        .clip(shape)
    Box(modifier = base, contentAlignment = Alignment.CenterStart) {
        // Modifier.blur blurs the node it is on with its children, so it goes on a fill layer
        // behind the content. It only renders on API 31 and up, so it is added just there; older
        // devices get the fill alone.
        var fill = Modifier.matchParentSize()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fill = fill.blur(20.dp)
        }
        // The fill spans the whole chip, so it covers the 10dp inset of the content too.
        Box(modifier = fill.background(Color.Black.copy(alpha = 0.45f)))
        Row(
            modifier = Modifier.padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (leadingDot != null) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(leadingDot)
                )
            }
            content()
        }
    }
}

@Composable
fun GlassChipText(
    text: String,
    modifier: Modifier = Modifier,
    leadingDot: Color? = null
) {
    GlassChip(modifier = modifier, leadingDot = leadingDot) {
        // Kotlin's uppercase() is locale-invariant, so the label renders the same in any device
        // locale.
        Text(
            text = text.uppercase(),
            style = monoEyebrow,
            color = Color.White
        )
    }
}

// Rounded-rectangle flavour of GlassChip with the same translucent fill.
@Composable
fun GlassChipBlock(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // No leadingDot is passed, so blocks never show a dot.
    GlassChip(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        content = content
    )
}
