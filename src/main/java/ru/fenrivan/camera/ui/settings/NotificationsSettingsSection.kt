/*
 * Lays out four notification rows with dividers between them. Two toggles take their checked flags
 * from SettingsUiState and pass changes to the view model. One row reports its title through
 * showSoon, and the email toggle is fixed at unchecked. Since invoke reads state.value, a new
 * state value recomposes the toggles with fresh flags. Construct the section with the screen's
 * view model and state, then call it from composable content.
 */
package ru.fenrivan.camera.ui.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/**
 * Раздел настроек «Уведомления».
 *
 * Обёрнут как `operator fun invoke()` и содержит только UI-вёрстку: при каждой
 * композиции читает [state] (тумблеры «Движение» и «Push») и навешивает
 * обработчики на [viewModel] — без мутации состояния внутри.
 */
class NotificationsSettingsSection(
    private val viewModel: SettingsViewModel,
    private val showSoon: (String) -> Unit,
    private val state: State<SettingsUiState>,
) {

    @Composable
    operator fun invoke() {
        // The checked flag comes from state, not from the row, so a tap shows only after
        // toggleMotionAlerts updates the published state.
        SettingToggleRow(
            icon = FenrivanIcons.bell, title = "Уведомления о движении",
            checked = state.value.motionAlertsEnabled, mono = true,
            onChange = viewModel::toggleMotionAlerts,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingToggleRow(
            icon = FenrivanIcons.bell, title = "Push-уведомления",
            checked = state.value.pushEnabled, mono = true,
            onChange = viewModel::togglePush,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // A tap only reports the title through showSoon, and the "не настроено" subtitle is a
        // constant.
        SettingRow(
            icon = FenrivanIcons.moon, title = "Тихие часы", sub = "не настроено",
            onClick = { showSoon("Тихие часы") },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // A literal false and an empty onChange keep this toggle unchecked, with soon set as on
        // the 2FA row.
        SettingToggleRow(
            icon = FenrivanIcons.mail, title = "Email-уведомления",
            checked = false, mono = false, onChange = {}, soon = true,
        )
    }
}
