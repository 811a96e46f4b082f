/*
 * Hosts the app's Compose UI. It takes the dependency container from the application, starts an
 * update check, and draws the nav host with the update dialog over it. A motion-alert intent sets
 * a pending event id, whether it arrives at launch or later through onNewIntent. That id lives in
 * Compose state and is handed to the nav host, which clears it through its callback once it has
 * acted on it.
 */
package ru.fenrivan.camera

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.compose.rememberNavController
import ru.fenrivan.camera.alerts.AlertListenerService
import ru.fenrivan.camera.nav.FenrivanNavHost
import ru.fenrivan.camera.ui.theme.FenrivanTheme
import ru.fenrivan.camera.ui.update.UpdateDialog
import ru.fenrivan.camera.ui.update.UpdateViewModel

class MainActivity : ComponentActivity() {

    /** Event id from a motion-alert tap; cleared once the nav host has consumed it. */
    private var pendingAlertEventId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as FenrivanApplication).container
        // viewModels is lazy, so the factory first runs at the checkOnLaunch call below.
        val updates: UpdateViewModel by viewModels { UpdateViewModel.factory(container.api, applicationContext) }
        // A recreated activity keeps its back stack, so the launch intent's alert is not replayed.
        if (savedInstanceState == null) readAlert(intent)
        updates.checkOnLaunch()
        setContent {
            FenrivanTheme {
                // Resetting the id recomposes the host with null, so the alert is not opened a
                // second time.
                FenrivanNavHost(rememberNavController(), container, pendingAlertEventId) { pendingAlertEventId = null }
                UpdateDialog(updates)
            }
        }
    }

    /**
     * An alert tap that reaches the running activity replaces any id still pending.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readAlert(intent)
    }

    private fun readAlert(intent: Intent?) {
        // A null intent or any other action leaves the pending id unchanged; a matching action
        // with no extra sets it to null.
        if (intent?.action == AlertListenerService.ACTION_OPEN_MOTION_ALERT) {
            pendingAlertEventId = intent.getStringExtra(AlertListenerService.EXTRA_EVENT_ID)
        }
    }
}
