/*
 * Shows a splash screen for a fixed delay, then picks exactly one navigation callback from the
 * stored session, role and onboarding flag. The choice runs once in a coroutine and the visual
 * content never reads the stored state. A logged-in session is checked before the onboarding flag,
 * so returning users skip onboarding entirely.
 */
package ru.fenrivan.camera.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.DeviceRole
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.ui.components.FenrivanLogo
import ru.fenrivan.camera.ui.theme.monoEyebrow

/**
 * Minimum time the splash stays visible before any storage read or navigation happens.
 */
private const val SPLASH_DELAY_MS = 600L

@Composable
fun SplashScreen(
    tokenStorage: TokenStorage,
    appPreferences: AppPreferences,
    onNavigateToOnboarding: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToRoleSelection: () -> Unit,
    onNavigateToMonitorHome: () -> Unit,
    onNavigateToCamera: (deviceId: String, cameraName: String) -> Unit,
) {
    // Keyed on Unit, so the effect does not restart on recomposition and navigates at most once
    // per time this screen enters composition; leaving composition during the delay cancels it
    // without navigating.
    LaunchedEffect(Unit) {
        delay(SPLASH_DELAY_MS)
        val session = tokenStorage.load()
        // For a logged-in session, a stored role decides the target; no stored role sends the user
        // to role selection.
        if (session.isLoggedIn) {
            when (appPreferences.loadRole()) {
                DeviceRole.MONITOR -> onNavigateToMonitorHome()
                DeviceRole.CAMERA -> {
                    val deviceId = appPreferences.loadCameraDeviceId()
                    // A missing camera name becomes an empty string, so only the device id is
                    // required to open the camera.
                    val deviceName = appPreferences.loadCameraDeviceName() ?: ""
                    // A camera role without a saved device id cannot resume, so it falls back to
                    // role selection.
                    if (deviceId != null) onNavigateToCamera(deviceId, deviceName) else onNavigateToRoleSelection()
                }
                null -> onNavigateToRoleSelection()
            }
            // Runs after the navigation callback; marking the flag here means a user who later
            // logs out reaches login instead of onboarding.
            if (!appPreferences.isOnboardingShown()) appPreferences.markOnboardingShown()
        } else if (!appPreferences.isOnboardingShown()) {
            // Onboarding only appears for logged-out users who have never had the flag set.
            onNavigateToOnboarding()
        } else {
            onNavigateToLogin()
        }
    }

    val scheme = MaterialTheme.colorScheme
    Box(
        Modifier
            .fillMaxSize()
            .background(scheme.background)
            .drawBehind {
                // Glow is centred horizontally at 30% of the height; on a 1080×2400 area that is
                // (540, 720).
                val center = Offset(size.width / 2f, size.height * 0.3f)
                // Radius scales with the shorter side, so 1080 × 0.65 = 702 px on that area.
                val radius = size.minDimension * 0.65f
                // The rect covers the whole box; past the radius the gradient is transparent, so
                // the plain background shows through.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            scheme.primary.copy(alpha = 0.14f),
                            Color.Transparent,
                        ),
                        center = center,
                        radius = radius,
                    ),
                )
            },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FenrivanLogo(size = 84.dp)
            Spacer(Modifier.height(24.dp))
            Text(
                "Альфонсо",
                color = scheme.onBackground,
                style = MaterialTheme.typography.displayLarge,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Превратите старый телефон\nв камеру безопасности",
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Bottom hint
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A small circular dot in the primary colour sits before the bottom label.
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(scheme.primary)
            )
            Spacer(Modifier.size(6.dp))
            Text(
                "ПОДКЛЮЧЕНИЕ",
                color = scheme.onSurfaceVariant,
                style = monoEyebrow,
            )
        }
    }
}
