/*
 * Turns the update view model's state flow into one of three alert dialogs and routes every button
 * back to the view model. Available offers a download or a postpone, and appends the changelog
 * after a blank line only when it is present. Downloading shows the percent and has an empty
 * dismiss handler, so the postpone button is its only exit. Failed offers a retry through
 * startDownload or dismissal, and any other state shows nothing.
 */
package ru.fenrivan.camera.ui.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.fenrivan.camera.ui.update.UpdateViewModel.UiState

/** Dialog for the update states; Idle and Postponed show nothing. */
@Composable
fun UpdateDialog(vm: UpdateViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started and
    // resumes with the latest value when it returns.
    val state by vm.state.collectAsStateWithLifecycle()
    // The state is copied into s so that the smart cast to each UiState subtype holds inside the
    // dialog lambdas.
    when (val s = state) {
        is UiState.Available -> AlertDialog(
            onDismissRequest = vm::postpone,
            title = { Text("Доступна версия ${s.info.meta.versionName}") },
            text = { Text("Размер: ${UpdateViewModel.formatSize(s.info.meta.size)}" + (s.info.meta.changelog?.let { "\n\n$it" } ?: "")) },
            confirmButton = { TextButton(onClick = vm::startDownload) { Text("Скачать") } },
            dismissButton = { TextButton(onClick = vm::postpone) { Text("Позже") } },
        )
        is UiState.Downloading -> AlertDialog(
            onDismissRequest = {},
            title = { Text("Загрузка обновления") },
            text = { Text("${s.percent}%") },
            confirmButton = { TextButton(onClick = vm::postpone) { Text("Позже") } },
        )
        is UiState.Failed -> AlertDialog(
            onDismissRequest = vm::dismissError,
            title = { Text("Не удалось обновить") },
            text = { Text(s.message) },
            confirmButton = { TextButton(onClick = vm::startDownload) { Text("Повторить") } },
            dismissButton = { TextButton(onClick = vm::dismissError) { Text("Закрыть") } },
        )
        else -> Unit
    }
}
