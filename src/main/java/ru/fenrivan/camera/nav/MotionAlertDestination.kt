package ru.fenrivan.camera.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.ui.events.MotionAlertScreen
import ru.fenrivan.camera.ui.events.MotionAlertViewModel

/**
 * Motion alert destination.
 *
 * Responsibilities:
 *   1. Extract the `eventId` argument, falling back to an empty string when absent.
 *   2. Resolve [MotionAlertViewModel] via its factory.
 *   3. Render [MotionAlertScreen], popping the back stack on back.
 */
internal class MotionAlertDestination(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty string, so the factory always receives a non-null
        // id.
        val eventId = entry.arguments?.getString("eventId") ?: ""
        // The factory runs only when no instance exists for the owner, so recompositions reuse the
        // existing view model.
        val vm: MotionAlertViewModel =
            viewModel(
                factory = MotionAlertViewModel.factory(container.eventRepository, eventId),
            )
        MotionAlertScreen(
            vm = vm,
            tokenStorage = container.tokenStorage,
            onBack = { navController.popBackStack() },
        )
    }
}
