package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * A NavHost route body: FenrivanNavHost constructs the destination and invokes it with the
 * composable(...) scope and back-stack entry.
 */
interface DestinationDefinition {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}
