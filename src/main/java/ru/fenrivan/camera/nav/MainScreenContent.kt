/*
 * Renders the Home destination: a tab scaffold around HomeContent backed by a HomeViewModel, plus
 * an add-camera dialog whose "soon" choice closes it and shows a snackbar. On first composition it
 * passes a notification-permission launcher and a battery-exemption lambda to startAlertSync. The
 * launcher's callback resyncs AlertListenerService and then runs that lambda, so the exemption
 * prompt only follows the permission answer. The saved batteryExemptionAsked flag keeps the
 * settings screen from reopening after recreation.
 */
package ru.fenrivan.camera.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.components.BottomTab
import ru.fenrivan.camera.ui.home.HomeViewModel
import ru.fenrivan.camera.ui.scaffold.TabbedScaffold

/**
 * Content of the main (Home tab) destination: the tab scaffold, the add-camera dialog
 * with its snackbar, and the notification-permission / battery-exemption prompts.
 */
class MainScreenContent(
    private val container: AppContainer,
    private val appContext: Context,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Plain remember, so the dialog closes if the destination leaves composition and is
        // recreated.
        var showAddDialog by remember { mutableStateOf(false) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // The composition's context is used for the power manager and startActivity; appContext is
        // used only for the service sync.
        val activityContext = LocalContext.current

        // На Android 13+ сначала просим POST_NOTIFICATIONS в рантайме, затем — исключение
        // из оптимизации батареи. Исключение просим только при включённом слежении за
        // движением и только пока флаг batteryExemptionAsked не выставлен.
        var batteryExemptionAsked by rememberSaveable { mutableStateOf(false) }
        // The lambda is rebuilt only when a key changes, but it reads batteryExemptionAsked and
        // the preference each time it runs, so it always sees current values.
        val requestBatteryExemption = remember(container, activityContext, animatedScope) {
            {
                if (!batteryExemptionAsked && container.appPreferences.loadMotionAlertsEnabled()) {
                    // A null PowerManager skips the prompt without setting the flag, so a later
                    // call can try again.
                    val pm = ContextCompat.getSystemService(activityContext, PowerManager::class.java)
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(activityContext.packageName)) {
                        // The flag is set before launching, so the prompt is not repeated even if
                        // the launch throws or the user returns without granting.
                        batteryExemptionAsked = true
                        // runCatching swallows a failed launch, for example when no activity
                        // handles the intent; the flag stays true.
                        runCatching {
                            activityContext.startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:${activityContext.packageName}"),
                                ),
                            )
                        }
                    }
                }
            }
        }
        // The granted/denied result is ignored: either answer leads to the same sync and then the
        // exemption step.
        val notifPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ) { _ ->
            // Результат запроса влияет на уведомление слежения — синхронизируем сервис сразу.
            AlertListenerService.sync(appContext)
            requestBatteryExemption()
        }
        LaunchedEffect(Unit) {
            // Syncs the alert service first, so a permission already granted (or not needed below
            // API 33) starts it without waiting for a prompt.
            startAlertSync(appContext, notifPermissionLauncher, requestBatteryExemption)
        }

        // viewModel() creates the instance once per owning store, so the factory arguments matter
        // only on first creation.
        val homeVm: HomeViewModel = viewModel(
            factory = HomeViewModel.factory(
                container.deviceRepository,
                container.authRepository,
                container.tokenStorage,
                container.appPreferences,
                ),
            )
        // A new HomeContent is built each recomposition and invoked at once with the scaffold's
        // padding.
        TabbedScaffold(
            currentTab = BottomTab.HOME,
            onTabSelected = { tab -> navigateToTab(navController, tab) },
            onAddClick = { showAddDialog = true },
            content = { padding -> HomeContent(
                vm = homeVm,
                navController = navController,
                container = container,
                )(padding) },
            )

        // Shows the «скоро» snackbar of the add-camera dialog.
        SnackbarHost(hostState = snackbarHostState)

        // Both onDismiss and onSoon clear the flag, so the dialog leaves composition after either
        // choice.
        if (showAddDialog) {
            AddCameraDialog(
                onDismiss = { showAddDialog = false },
                onSoon = { label ->
                    showAddDialog = false
                    scope.launch {
                        // The snackbar suspends in the remembered scope and is cancelled if this
                        // screen leaves composition.
                        showComingSoonSnackbar(snackbarHostState, label)
                    }
                },
            )
        }
    }
}
