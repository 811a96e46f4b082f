/*
 * Lays out one permission as a rounded surface card: an icon tile, a title and subtitle column,
 * and a trailing element chosen by the status. The row decides only what is shown; the caller's
 * onAction decides what a request does.
 */
package ru.fenrivan.camera.ui.permissions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/**
 * One permission: icon, what it is for, and either a check mark (granted) or a button that asks
 * for it (again, in the error colour, after a refusal).
 */
@Composable
internal fun PermissionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    status: PermissionStatus,
    onAction: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(scheme.surface, MaterialTheme.shapes.large)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A fixed 40dp tile with a 22dp icon. The icon is decorative, so it has no content
        // description and the title carries the meaning.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(scheme.primaryContainer, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = scheme.primary, modifier = Modifier.size(22.dp))
        }
        // weight(1f) lets the text take the remaining width, so long text wraps instead of pushing
        // the trailing element off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = scheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // PENDING and ATTENTION both call the same onAction and differ only in text colour, so
        // retrying after a refusal works exactly like the first request.
        when (status) {
            PermissionStatus.GRANTED ->
                Icon(FenrivanIcons.check, contentDescription = "Разрешено", tint = scheme.primary)
            PermissionStatus.PENDING ->
                TextButton(onClick = onAction) { Text("Разрешить") }
            PermissionStatus.ATTENTION ->
                TextButton(onClick = onAction) { Text("Разрешить", color = scheme.error) }
        }
    }
}
