package ru.fenrivan.camera.ui.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/**
 * Раздел настроек «Хранилище».
 *
 * Активно только локальное управление кэшем: действие «очистить» вызывает
 * `clearCache` у [viewModel]. Облачное хранилище и удаление аккаунта —
 * заглушки: лямбда [showSoon] со строками-затычками.
 */
class StorageSettingsSection(
    private val showSoon: (String) -> Unit,
    private val viewModel: SettingsViewModel,
) {

    @Composable
    operator fun invoke() {
        SettingRow(
            icon = FenrivanIcons.cloud, title = "Облачное хранилище", sub = "Не подключено",
            onClick = { showSoon("Облако") },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // This is the only row in the section that acts. It calls clearCache directly instead of
        // showSoon.
        SettingRow(
            icon = FenrivanIcons.folder, title = "Очистить кэш",
            onClick = { viewModel.clearCache() },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Account deletion only passes a label to showSoon. Nothing is deleted from this section.
        SettingRow(
            icon = FenrivanIcons.trash, title = "Удалить аккаунт",
            subColor = MaterialTheme.colorScheme.error,
            onClick = { showSoon("Удаление аккаунта") },
        )
    }
}
