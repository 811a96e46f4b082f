/*
 * Connects the settings screen's callbacks to navigation routes. Logout, role switching and
 * switching to monitor navigate with popUpTo(0) inclusive, which clears the whole back stack so
 * Back cannot return to settings. Device settings and subscription are pushed onto the stack.
 * Opening the servers list does nothing.
 */
package ru.fenrivan.camera.nav

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.settings.SettingsScreen
import ru.fenrivan.camera.ui.settings.SettingsViewModel

/**
 * Сборка экрана «Настройки».
 */
@Composable
internal fun SettingsContent(
    padding: PaddingValues,
    vm: SettingsViewModel,
    navController: NavHostController,
) {
    // The outer padding is applied through the modifier. The unnamed false argument sits between
    // named ones, so it has to stay in this position.
    SettingsScreen(
        vm = vm,
        onOpenServersList = {},
        onLogout = {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        },
        onSwitchRole = {
            navController.navigate("role-selection") { popUpTo(0) { inclusive = true } }
        },
        onSwitchToMonitor = {
            navController.navigate("monitor-home") { popUpTo(0) { inclusive = true } }
        },
        onOpenDeviceSettings = { cameraId ->
            navController.navigate(Routes.deviceSettings(cameraId))
        },
        onOpenSubscription = {
            navController.navigate("subscription")
        },
        false,
        modifier = Modifier.padding(padding),
    )
}
