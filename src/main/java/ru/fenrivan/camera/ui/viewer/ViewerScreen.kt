/*
 * Hosts the viewer side of a live session for one camera. It builds ViewerViewModel through a
 * factory fed from the application's container, starts it when the composable enters the
 * composition and stops it when it leaves. It draws the state's remote track, status text, fatal
 * error and push-to-talk labels. The talk button requests microphone permission on a press if it
 * is missing, and otherwise switches the view model's talk state on at press and off at release. A
 * camera-offline flag in the state sends the user back through onBack.
 */
package ru.fenrivan.camera.ui.viewer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.ui.icons.FenrivanIcons
import ru.fenrivan.camera.webrtc.VideoRenderer

/**
 * Live view of one camera: the remote video, the connection status and a push-to-talk button
 * that talks while it is held. The session runs while the screen is shown.
 */
@Composable
fun ViewerScreen(deviceId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast requires the application to be FenrivanApplication, whose container supplies the
    // repositories and preferences used below.
    val app = context.applicationContext as FenrivanApplication
    // viewModel() keeps the same instance across recomposition and configuration changes; the
    // factory's arguments only take effect when that instance is first created.
    val vm: ViewerViewModel = viewModel(
        factory = ViewerViewModel.factory(
            targetCameraId = deviceId,
            deviceRepository = app.container.deviceRepository,
            tokenStorage = app.container.tokenStorage,
            appPreferences = app.container.appPreferences,
        ),
    )
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on vm, so start and stop run once for each view model instance, and leaving the screen
    // calls stop.
    DisposableEffect(vm) {
        vm.start()
        onDispose { vm.stop() }
    }
    // Raised by the view model only after the offline grace period.
    LaunchedEffect(state.cameraOfflineDisconnect) {
        // Keyed on the flag, the effect reruns each time the flag changes and acts only when it
        // has become true.
        if (state.cameraOfflineDisconnect) onBack()
    }

    // Seeded from the current grant once, then changed only by the launcher result below, so a
    // permission revoked in settings while the screen is shown is not noticed here.
    var micGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        micGranted = it
    }
    // The hint shows until the first press with the microphone granted; that press marks it shown
    // in preferences, so later visits start without it.
    var showPttHint by remember { mutableStateOf(!app.container.appPreferences.isPttHintShown()) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Drawn first, so the top row, the error text and the talk button lie over the video.
        VideoRenderer(track = state.remoteTrack, modifier = Modifier.fillMaxSize())

        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(FenrivanIcons.back, contentDescription = "Назад", tint = Color.White)
            }
            Text(state.statusText, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }

        // A non-null fatalError appears centred in the error colour, and the video and controls
        // stay in place beneath it.
        state.fatalError?.let {
            Text(
                it,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Negotiating takes priority over talking, and both take priority over the hint; when
            // none is set, no label is shown.
            when {
                state.pttNegotiating -> Text("Подключение микрофона…", color = Color.White)
                state.pttTalking -> Text("Говорите", color = Color.White)
                showPttHint -> Text("Удерживайте, чтобы говорить", color = Color.White)
            }
            // Talks only while pressed: the release (or a cancelled gesture) ends the transmission.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(if (state.pttTalking) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.2f))
                    .pointerInput(micGranted) {
                        // pointerInput is keyed on micGranted, so gesture detection restarts when
                        // the grant changes. Without the microphone, a press only launches the
                        // permission request and returns, so that press never talks and the user
                        // must press again after granting.
                        detectTapGestures(onPress = {
                            if (!micGranted) {
                                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                return@detectTapGestures
                            }
                            if (showPttHint) {
                                app.container.appPreferences.markPttHintShown()
                                showPttHint = false
                            }
                            vm.setPttActive(true)
                            tryAwaitRelease()
                            vm.setPttActive(false)
                        })
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(FenrivanIcons.mic, contentDescription = "Говорить", tint = Color.White)
            }
        }
    }
}
