/*
 * Builds the app's Material 3 theme from palette colours defined elsewhere: a dark and a light
 * colour scheme, a custom typography and a large shape with 22 dp corners. FenrivanTheme picks the
 * scheme from its dark argument, which defaults to the system setting, and also publishes that
 * choice through a composition local. Colours that the Material scheme has no slot for, such as
 * the warning colour, read that local instead. They therefore switch on the same flag, but only
 * when read inside FenrivanTheme.
 */
package ru.fenrivan.camera.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both schemes fill the same slots; any slot not named here keeps the Material default of
 * darkColorScheme or lightColorScheme, so a slot set in only one scheme falls back to the default
 * in the other.
 */
private val DarkColors = darkColorScheme(
    background = FenrivanBg, onBackground = FenrivanFg,
    surface = FenrivanSurface, onSurface = FenrivanFg,
    surfaceVariant = FenrivanSurface2, onSurfaceVariant = FenrivanFg3,
    primary = FenrivanAccent, onPrimary = FenrivanAccentFg, primaryContainer = FenrivanAccentSoft,
    outline = FenrivanLineStrong, outlineVariant = FenrivanLine, error = FenrivanDanger,
)

/**
 * Mirrors DarkColors slot for slot, with the light palette's values.
 */
private val LightColors = lightColorScheme(
    background = FenrivanBgLight, onBackground = FenrivanFgLight,
    surface = FenrivanSurfaceLight, onSurface = FenrivanFgLight,
    surfaceVariant = FenrivanSurface2Light, onSurfaceVariant = FenrivanFg3Light,
    primary = FenrivanAccentLight, onPrimary = FenrivanAccentFgLight, primaryContainer = FenrivanAccentSoftLight,
    outline = FenrivanLineStrongLight, outlineVariant = FenrivanLineLight, error = FenrivanDangerLight,
)

/**
 * Only six text styles are overridden; every other role, such as titleMedium or labelSmall, keeps
 * the Material 3 default.
 */
private val FenrivanTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 40.sp, lineHeight = 46.sp, letterSpacing = (-1).sp),
    displaySmall = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 30.sp, lineHeight = 36.sp, letterSpacing = (-0.5).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
)

/** Small upper-case monospace labels (chips, eyebrows). */
val monoEyebrow = TextStyle(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 1.sp)

/** Monospace digits for timers and counters, so the width does not jump. */
val numericStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp)

/**
 * fenrivanWarn reads this local; its default of true means code outside FenrivanTheme gets the
 * dark variant. As a static local, a change of its value recomposes everything below the provider.
 */
private val LocalDarkTheme = staticCompositionLocalOf { true }

/** The warning colour of the current palette. */
val fenrivanWarn: Color
    @Composable @ReadOnlyComposable get() = if (LocalDarkTheme.current) FenrivanWarn else FenrivanWarnLight

@Composable
fun FenrivanTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme, so the dark flag and the chosen colour scheme always come
    // from the same value of dark.
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = FenrivanTypography,
            shapes = Shapes(large = RoundedCornerShape(22.dp)),
            content = content,
        )
    }
}
