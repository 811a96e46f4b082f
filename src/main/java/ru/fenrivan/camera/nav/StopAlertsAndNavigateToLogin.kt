package ru.fenrivan.camera.nav

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import ru.fenrivan.camera.alerts.AlertListenerService

/**
 * Stops the [AlertListenerService], then replaces the entire back stack with the
 * login screen so the user cannot navigate back into authenticated screens.
 */
internal class StopAlertsAndNavigateToLogin(
    private val appContext: Context,
    private val navController: NavHostController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        AlertListenerService.stop(appContext)
        navController.navigate("login") {
            // Popping up to id 0 inclusively clears the whole back stack, so back from login
            // cannot return to an authenticated screen.
            popUpTo(0) { inclusive = true }
            // Keeps a repeated emission from stacking a second login screen.
            launchSingleTop = true
        }
    }
}
