/*
 * Draws a three-by-three grid of cells standing for areas of the camera frame; a tap toggles a
 * cell on or off, and a button calls onSave. The on/off flags live only in remembered composable
 * state and are not passed to onSave.
 */
package ru.fenrivan.camera.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Motion zones as a 3×3 grid of the frame: a tap switches a cell on or off. The selection lives
 * only in this composable; "Сохранить" reports through [onSave].
 */
@Composable
fun ZonesEditor(onSave: () -> Unit) {
    // Nine flags, all on at first, indexed row * 3 + col, so the middle cell is index 4. remember
    // without keys keeps them across recompositions, but they reset when the editor leaves
    // composition.
    val active = remember { mutableStateListOf(*Array(9) { true }) }
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Зоны движения", style = MaterialTheme.typography.bodyLarge)
        for (row in 0 until 3) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (col in 0 until 3) {
                    val i = row * 3 + col
                    // weight(1f) splits the row width evenly among the three cells, and
                    // aspectRatio(16f / 9f) sets each height from that width. The colour follows
                    // active[i], which the click flips.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (active[i]) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                            )
                            .clickable { active[i] = !active[i] },
                    )
                }
            }
        }
        TextButton(onClick = onSave) { Text("Сохранить зоны") }
    }
}
