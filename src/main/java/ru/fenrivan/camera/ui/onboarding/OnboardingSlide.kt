/*
 * Holds the eyebrow, title and subtitle text for one onboarding slide as immutable values.
 */
package ru.fenrivan.camera.ui.onboarding

internal data class OnboardingSlide(
    val eyebrow: String,
    val title: String,
    val subtitle: String,
)
