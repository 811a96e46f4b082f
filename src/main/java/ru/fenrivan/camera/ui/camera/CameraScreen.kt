/*
 * Shows the live camera stream for one device and gates it behind the camera, microphone and (on
 * Android 13 and later) notification permissions. A CameraViewModel is built from the application
 * container, and its state drives the view. Two local flags, permsGranted and permsDenied, are set
 * by the permission launcher's result and read again on each later resume. Because the start/stop
 * effect is keyed on permsGranted, the foreground stream service and the view model start when the
 * flag turns true and stop when it turns false or the screen leaves composition. The body then
 * shows one of four views in priority order: the denied view, the waiting message, the fatal
 * error, or CameraContent with its buttons wired to the view model.
 */
package ru.fenrivan.camera.ui.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.webrtc.CameraStreamService
import ru.fenrivan.camera.webrtc.VideoRenderer

/**
 * If no settings handler is given, the settings icon falls back to onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    deviceId: String,
    onBack: () -> Unit,
    deviceName: String = "",
    onOpenSettings: () -> Unit = onBack,
) {
    val context = LocalContext.current
    // Requires the manifest application class to be FenrivanApplication, otherwise the cast throws
    // ClassCastException.
    val app = context.applicationContext as FenrivanApplication
    // viewModel() returns the instance already in the owner's store if one exists, so this factory
    // runs only when no CameraViewModel exists there yet.
    val vm: CameraViewModel = viewModel(
        factory = CameraViewModel.factory(
            deviceId = deviceId,
            deviceName = deviceName,
            deviceRepository = app.container.deviceRepository,
            tokenStorage = app.container.tokenStorage,
            appPreferences = app.container.appPreferences,
            clipUploader = app.container.clipUploader,
        ),
    )
    // Collects the view model state only while the lifecycle is at least STARTED.
    val uiState by vm.state.collectAsStateWithLifecycle()

    // Back never leaves this screen. It sends the whole task to the background, so the composition
    // and the stream effect stay alive. If the context is not a ComponentActivity, the back press
    // is consumed and nothing happens.
    BackHandler { (context as? ComponentActivity)?.moveTaskToBack(true) }

    // Built once per composition. On API 33 and above it holds three permissions, below that two.
    val requiredPerms = remember {
        buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // Checked at once, so when every permission is already held the stream starts on the first
    // composition and no request dialog is shown.
    var permsGranted by remember {
        mutableStateOf(requiredPerms.all {
            ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_GRANTED
        })
    }
    // Becomes true only after the user answers or a resume recheck fails, which keeps the
    // "requesting" message apart from the denied view.
    var permsDenied by remember { mutableStateOf(false) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val allGranted = requiredPerms.all { result[it] == true }
        permsGranted = allGranted
        permsDenied = !allGranted
    }
    // Runs once when the screen enters composition and asks only if something is still missing.
    LaunchedEffect(Unit) {
        if (!permsGranted) permLauncher.launch(requiredPerms.toTypedArray())
    }
    // Перепроверяем разрешения при каждом возврате в foreground — юзер мог
    // открыть их в системных настройках и выдать/отозвать.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The first ON_RESUME (replayed at once when the observer joins a resumed screen) comes
        // before the user has answered the request above, so it marks nothing as denied.
        var firstResume = true
        // Later resumes read the permissions again, because they can change in system settings
        // while the app is in the background. permsDenied is only ever set here, never cleared. A
        // successful grant hides the denied view anyway, since that branch also needs
        // !permsGranted.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && firstResume) firstResume = false
            else if (event == Lifecycle.Event.ON_RESUME) {
                val nowGranted = requiredPerms.all {
                    ContextCompat.checkSelfPermission(context, it) ==
                        PackageManager.PERMISSION_GRANTED
                }
                permsGranted = nowGranted
                if (!nowGranted) permsDenied = true
                // Lets the view model refresh uiState.permissionsMissing, which can show the
                // denied view even while permsGranted is true.
                vm.recheckPermissions()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Трансляция запускается, когда разрешения выданы, и останавливается
    // при уходе с экрана.
    DisposableEffect(permsGranted) {
        // When permsGranted goes from false to true, this starts the service and then the view
        // model. When it goes from true back to false, the previous effect is disposed, which
        // stops both.
        if (permsGranted) {
            CameraStreamService.start(context)
            vm.start()
        }
        // Registered even when nothing was started, so stop calls can run without a matching
        // start. The view model is stopped before the service.
        onDispose {
            vm.stop()
            CameraStreamService.stop(context)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(deviceName) },
                navigationIcon = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Order matters. For example, permissionsMissing=true with permsGranted=true still
            // shows the denied view, and a fatalError is shown only when no permission problem is
            // flagged.
            when {
                // Retry launches the system request again. The settings button opens this app's
                // details page, where permissions can be granted by hand.
                uiState.permissionsMissing || (!permsGranted && permsDenied) -> PermissionDeniedView(
                    onOpenSettings = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .apply { data = Uri.fromParts("package", context.packageName, null) }
                        context.startActivity(intent)
                    },
                    onRetry = {
                        permLauncher.launch(requiredPerms.toTypedArray())
                    },
                )
                // The state before the user has answered the first request.
                !permsGranted -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text("Запрос разрешений…") }
                // Reached only when permissions are fine, so an error message replaces the preview
                // and its controls.
                uiState.fatalError != null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // uiState is a delegated property, so the null check above does not smart-cast
                    // it, and the elvis keeps the type non-null.
                    Text(
                        text = uiState.fatalError ?: "",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }
                else -> CameraContent(
                    state = uiState,
                    onSwitchCamera = vm::switchCamera,
                    onToggleMic = vm::toggleMic,
                    onToggleFlash = vm::toggleFlash,
                    onStop = { vm.stop(); onBack() },
                )
            }
        }
    }
}

/**
 * Stateless overlay: full-screen video, a status banner at the top and a control row at the
 * bottom. Every action goes back out through the callbacks.
 */
@Composable
private fun CameraContent(
    state: CameraUiState,
    onSwitchCamera: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleFlash: () -> Unit,
    onStop: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The front camera preview is mirrored so it looks like a mirror to the user.
        VideoRenderer(
            track = state.previewTrack,
            modifier = Modifier.fillMaxSize(),
            mirror = state.isFrontCamera,
        )
        // A black background at 55% opacity keeps the white status text readable over any video
        // frame.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(12.dp),
            shape = MaterialTheme.shapes.medium,
            color = Color.Black.copy(alpha = 0.55f),
        ) {
            // Shows the status string from the view model as it is.
            Text(
                text = state.status,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The refresh icon switches between cameras. The view model's isFrontCamera then
            // changes both the mirroring and the flashlight button.
            IconButton(
                onClick = onSwitchCamera,
                modifier = Modifier.size(56.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Переключить камеру",
                    tint = Color.White,
                )
            }

            // Both the icon and its spoken description follow isMicMuted, so the description names
            // the action a tap will take.
            IconButton(onClick = onToggleMic, modifier = Modifier.size(56.dp)) {
                Icon(
                    imageVector = if (state.isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = if (state.isMicMuted) "Включить микрофон" else "Выключить микрофон",
                    tint = Color.White,
                )
            }

            // Фонарик есть только у задней камеры.
            IconButton(
                onClick = onToggleFlash,
                enabled = !state.isFrontCamera,
                modifier = Modifier.size(56.dp),
            ) {
                // An explicit tint overrides IconButton's own disabled colour, so the dimming to
                // 0.38 alpha for the front camera is done here by hand.
                Icon(
                    imageVector = if (state.isFlashOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
                    contentDescription = "Фонарик",
                    tint = if (state.isFrontCamera) Color.White.copy(alpha = 0.38f) else Color.White,
                )
            }

            // The caller's handler runs vm.stop and then onBack. If onBack removes this screen,
            // the effect's onDispose calls stop again.
            Button(onClick = onStop) {
                Text("Стоп")
            }
        }
    }
}

/**
 * Shown when permissions are refused. It offers a new system request or the app's settings page,
 * and both actions are passed in by the caller.
 */
@Composable
private fun PermissionDeniedView(onOpenSettings: () -> Unit, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Для работы камеры нужны разрешения CAMERA, RECORD_AUDIO и уведомления.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Spacing between the explanation and the two buttons.
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Запросить ещё раз") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onOpenSettings) { Text("Открыть настройки") }
    }
}
