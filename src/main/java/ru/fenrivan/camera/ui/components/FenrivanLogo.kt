/*
 * Draws the app logo: a shield icon centred on a rounded square filled with the theme's primary
 * colour, with the icon scaled to half the box size.
 */
package ru.fenrivan.camera.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun FenrivanLogo(
    modifier: Modifier = Modifier,
    size: Dp = 84.dp,
) {
    // Clipping comes before the background, so the fill follows the 24 dp rounded corners; that
    // radius stays fixed whatever size is passed.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription keeps screen readers from announcing the icon; at the default
        // 84 dp box the icon is 42 dp wide.
        Icon(
            imageVector = Icons.Filled.Shield,
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}
