/*
 * Drives the app's navigation: a Compose NavHost that starts at splash maps each string route to
 * its destination, and two helpers move between top-level screens. navigateAfterAuth sends an
 * authenticated user to monitor home, their camera screen or role selection, and wipes the back
 * stack on the way. navigateToTab switches bottom tabs that sit above monitor-home, saving and
 * restoring their state. The host also runs two effects: one listens for session-expiry events and
 * forces a return to login with a toast, and the other waits for a non-splash destination before
 * opening a pending motion alert. AddCameraDialog is a standalone dialog whose two actions pass a
 * feature label to onSoon.
 */
package ru.fenrivan.camera.nav

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.first
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.components.FenrivanButtonFull
import ru.fenrivan.camera.ui.components.FenrivanButtonStyle
import ru.fenrivan.camera.ui.components.BottomTab
import ru.fenrivan.camera.ui.icons.FenrivanIcons

// Picks the start screen for the saved device role and clears the back stack.
internal fun navigateAfterAuth(container: AppContainer, navController: NavController) {
    // For example, MONITOR gives monitor-home, and CAMERA with a stored device id gives the route
    // built by Routes.camera.
    val target = when (container.appPreferences.loadRole()) {
        DeviceRole.MONITOR -> "monitor-home"
        // A camera role with no saved device id falls back to role selection, the same as having
        // no saved role.
        DeviceRole.CAMERA ->
            container.appPreferences.loadCameraDeviceId()?.let { Routes.camera(it) } ?: "role-selection"
        null -> "role-selection"
    }
    navController.navigate(target) {
        // popUpTo(0) with inclusive removes every existing entry, including splash and the auth
        // screens, so Back from the target does not return to them.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Maps a bottom tab to its route and switches to it while keeping monitor-home at the root.
 */
internal fun navigateToTab(controller: NavController, tab: BottomTab) {
    val route = when (tab) {
        BottomTab.HOME -> "monitor-home"
        BottomTab.EVENTS -> "events"
        BottomTab.ACCESS -> "access"
        BottomTab.PROFILE -> "settings"
        // ADD has no destination here, so the function returns without touching the back stack.
        BottomTab.ADD -> return
    }
    // Reselecting the current tab does nothing, so its state is neither saved nor reset.
    if (controller.currentDestination?.route == route) return
    controller.navigate(route) {
        // The stack stays at monitor-home plus at most one tab: from home, events, then access,
        // the events entry is popped with its state saved and access is pushed above monitor-home.
        popUpTo("monitor-home") {
            saveState = true
            inclusive = false
        }
        launchSingleTop = true
        // Brings back the state saved for this route the last time it was popped by a tab switch.
        restoreState = true
    }
}

@Composable
fun FenrivanNavHost(
    navController: NavHostController,
    container: AppContainer,
    pendingAlertEventId: String? = null,
    onAlertConsumed: () -> Unit = {},
) {
    // Uses the application context for the Toast and MainScreenContent rather than the current
    // Activity's context.
    val context = LocalContext.current.applicationContext

    // Keyed on Unit, this collector starts once when the host enters composition and runs until
    // the host leaves it.
    LaunchedEffect(Unit) {
        val stopAlertsAndNavigateToLogin = StopAlertsAndNavigateToLogin(context, navController)
        container.sessionExpiredEvents.collect {
            // Each expiry event stops the alert service and leaves login as the only entry on the
            // back stack, so repeated events never stack several login screens.
            stopAlertsAndNavigateToLogin.emit(it)
            // The toast, shown after the navigation, says the session expired or a second sign-in
            // happened and asks the user to log in again.
            Toast.makeText(
                context,
                "Сессия истекла или была выполнена вторая авторизация. Войдите снова.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    // Restarts whenever a different alert id arrives, and a null id means nothing is pending.
    LaunchedEffect(pendingAlertEventId) {
        if (pendingAlertEventId == null) return@LaunchedEffect
        // Wait until the splash screen has handed over to a real destination.
        val route = RouteFlow(navController.currentBackStackEntryFlow)
            .first(isNotSplash)
        // The alert is reported as consumed before the route check, so on login, register or
        // onboarding it is used up with no navigation.
        onAlertConsumed()
        when {
            route == "login" || route == "register" || route == "onboarding" -> Unit
            else -> navController.navigate(Routes.motionAlert(pendingAlertEventId))
        }
    }
    // splash is always the first destination shown.
    NavHost(
        navController = navController,
        startDestination = "splash",
    ) {
        composable("splash") {
            // Each destination object is built inside its composable block and invoked with the
            // animated scope and the back-stack entry.
            SplashDestination(container = container, navController = navController)(this, it)
        }
        composable("onboarding") {
            OnboardingDestination(container = container, navController = navController)(this, it)
        }
        composable("login") {
            LoginDestination(container = container, navController = navController)(this, it)
        }
        composable("register") {
            RegisterDestination(container = container, navController = navController)(this, it)
        }
        composable("role-selection") {
            RoleSelectionDestination(container = container, navController = navController)(this, it)
        }
        composable("permissions") {
            with(PermissionsDestination(container = container, navController = navController)) { invoke(it) }
        }
        composable("monitor-home") {
            MainScreenContent(
                container = container,
                appContext = context,
                navController = navController,
            )(this, it)
        }
        composable("events") {
            // Events renders through Content() and receives neither the scope nor the back-stack
            // entry.
            EventsTabContent(container = container, navController = navController).Content()
        }
        // eventId is read as a string path argument, so motion-alert/abc yields eventId abc.
        composable(
            route = "motion-alert/{eventId}",
            arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
        ) {
            MotionAlertDestination(container = container, navController = navController)(this, it)
        }
        composable("access") {
            // Access is called as a plain function with the scope and entry and receives no
            // container.
            AccessTabContent(this, it, navController = navController)
        }
        composable("settings") {
            ProfileTabContent(container = container, navController = navController)(this, it)
        }
        composable(
            route = "device-settings/{deviceId}",
            arguments = listOf(navArgument("deviceId") { type = NavType.StringType }),
        ) {
            DeviceSettingsContent(navController = navController)(this, it)
        }
        composable(
            route = "camera/{deviceId}",
            arguments = listOf(navArgument("deviceId") { type = NavType.StringType }),
        ) {
            CameraContent(navController = navController)(this, it)
        }
        composable(
            route = "viewer/{deviceId}",
            arguments = listOf(navArgument("deviceId") { type = NavType.StringType }),
        ) {
            ViewerContent(navController = navController)(this, it)
        }
        composable("subscription") {
            SubscriptionDestination(navController = navController)(this, it)
        }
    }
}

/**
 * Shows the add-camera options, and only the Close button or an outside dismissal calls onDismiss.
 */
@Composable
internal fun AddCameraDialog(
    onDismiss: () -> Unit,
    onSoon: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { AddCameraDismissLabel() }
        },
        title = { AddCameraTitle() },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Tells the user to pick Camera on a second phone or to connect by QR or code.
                Text(
                    text =
                        "На втором телефоне выберите «Камера» в Fenrivan — или подключите по QR / коду.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Neither option button closes the dialog; each passes a feature name to onSoon.
                FenrivanButtonFull(
                    label = "Сканировать QR",
                    onClick = { onSoon("Сканирование QR") },
                    style = FenrivanButtonStyle.PRIMARY,
                    leadingIcon = { AddCameraScanIcon() },
                )
                FenrivanButtonFull(
                    label = "Ввести 6-значный код",
                    onClick = { onSoon("Ввод кода") },
                    style = FenrivanButtonStyle.SECONDARY,
                )
            }
        },
    )
}

@Composable
private fun AddCameraTitle() = Text("Добавить камеру")

@Composable
private fun AddCameraDismissLabel() = Text("Закрыть")

@Composable
private fun AddCameraScanIcon() = Icon(FenrivanIcons.qrCode, contentDescription = null)
