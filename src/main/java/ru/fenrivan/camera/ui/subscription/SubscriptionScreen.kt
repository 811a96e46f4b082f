/*
 * Shows a fixed, read-only list of what the current plan includes: a top bar with a back button, a
 * heading, and one row for each entry of planFeatures. Each row takes its icon, icon tint and text
 * colour from the entry's included flag. Included items get a check in the primary colour, and
 * excluded ones get a cross in the muted variant colour. The only interaction is onBack, called
 * from the top bar.
 */
package ru.fenrivan.camera.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/** What the current plan includes, as [FeatureLine] rows. */
private val planFeatures = listOf(
    FeatureLine("Просмотр камер в реальном времени", included = true),
    FeatureLine("Уведомления о движении", included = true),
    FeatureLine("Клипы движения", included = true),
    FeatureLine("Разговор через камеру", included = true),
    FeatureLine("Облачное хранилище", included = false),
)

/** Screen of the current plan's features; only informs, nothing is sold here. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionScreen(onBack: () -> Unit) {
    // The Column below applies the Scaffold's inner padding first, so the content starts under the
    // top bar, and then adds the screen's own margins of 20 dp across and 16 dp down.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Подписка") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(FenrivanIcons.back, contentDescription = "Назад") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The Column's spacedBy arrangement puts 12 dp between the heading and every row.
            Text("Ваш тариф", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            // Rows follow the list order, so adding an entry to planFeatures adds a row with no
            // other change.
            planFeatures.forEach { line ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative and has a null description, since the label text
                    // carries the meaning; its tint follows included, as the text colour does.
                    Icon(
                        if (line.included) FenrivanIcons.check else FenrivanIcons.close,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (line.included) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A fixed 12 dp gap separates the 18 dp icon from the label.
                    Spacer(Modifier.width(12.dp))
                    Text(
                        line.label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (line.included) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
