/*
 * Draws the app's bottom navigation. The bar walks BottomTab.entries, so the enum order is the
 * left-to-right order. Each entry gets an equal share of the width. ADD becomes a round button
 * that calls onAddClick; every other entry calls onTabSelected with itself, and the one equal to
 * currentTab is drawn in the accent colour.
 */
package ru.fenrivan.camera.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/** Bottom-bar entries in display order; ADD is the centre button, not a tab. */
enum class BottomTab { HOME, EVENTS, ADD, ACCESS, PROFILE }

/** Four tabs with the current one in the accent colour, and a round add button in the centre. */
@Composable
fun FenrivanBottomBar(
    currentTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    onAddClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The background comes before the padding, so it also fills the area behind the system
    // navigation bar.
    Column(Modifier.background(scheme.surface).navigationBarsPadding()) {
        HorizontalDivider(color = scheme.outlineVariant)
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            // Five entries with weight 1f each take a fifth of the width; the 48 dp circle is
            // centred in its slot.
            BottomTab.entries.forEach { tab ->
                if (tab == BottomTab.ADD) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.size(48.dp).clip(CircleShape).background(scheme.primary).clickable(onClick = onAddClick),
                            contentAlignment = Alignment.Center,
                        ) { Icon(FenrivanIcons.add, contentDescription = "Добавить камеру", tint = scheme.onPrimary) }
                    }
                    // Skips to the next entry, as continue would.
                    return@forEach
                }
                // The else branch catches PROFILE; ADD never reaches it because of the return
                // above. Any new enum value would also be labelled "Профиль".
                val (label, icon) = when (tab) {
                    BottomTab.HOME -> "Главная" to FenrivanIcons.home
                    BottomTab.EVENTS -> "События" to FenrivanIcons.bell
                    BottomTab.ACCESS -> "Доступ" to FenrivanIcons.family
                    else -> "Профиль" to FenrivanIcons.settings
                }
                // Passing ADD as currentTab highlights no tab.
                val color = if (tab == currentTab) scheme.primary else scheme.onSurfaceVariant
                // The whole column, icon and label, is the tap target.
                Column(
                    Modifier.weight(1f).clickable { onTabSelected(tab) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon has no description because the text label below names the tab.
                    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
                    Text(label, color = color, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
