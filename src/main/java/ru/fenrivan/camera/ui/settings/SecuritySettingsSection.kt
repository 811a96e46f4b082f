/*
 * Lays out three security rows with dividers between them. No state is read, so showSoon is the
 * section's only input. Both plain rows report a label through it, and the middle toggle stays
 * unchecked.
 */
package ru.fenrivan.camera.ui.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/**
 * Раздел настроек «Безопасность».
 *
 * Только UI: показывает строки-заглушки безопасности (смена пароля, 2FA,
 * активные сессии). Лямбда [showSoon] передаётся из экрана настроек.
 * Вызывается как `SecuritySettingsSection(showSoon)()`.
 */
class SecuritySettingsSection(private val showSoon: (String) -> Unit) {

    @Composable
    operator fun invoke() {
        // The label sent to showSoon ("Смена пароля") is shorter than the row title, as is
        // "Сессии" below.
        SettingRow(
            icon = FenrivanIcons.lock, title = "Изменить пароль",
            onClick = { showSoon("Смена пароля") },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // checked is a literal false and onChange ignores its argument, so this toggle shows no
        // stored setting.
        SettingToggleRow(
            icon = FenrivanIcons.shield, title = "Двухфакторная аутентификация",
            checked = false, mono = false, onChange = {}, soon = true,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingRow(
            icon = FenrivanIcons.phone, title = "Активные сессии",
            onClick = { showSoon("Сессии") },
        )
    }
}
