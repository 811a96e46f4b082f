package ru.fenrivan.camera.nav

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import ru.fenrivan.camera.ui.events.EventsScreen
import ru.fenrivan.camera.ui.events.EventsViewModel

/**
 * Content of the Events tab: wires [EventsScreen] to [vm], opens the motion alert
 * on tap and pads the screen with the scaffold's [PaddingValues].
 */
class EventsScreenContent(
    private val vm: EventsViewModel,
    private val navController: NavHostController,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding keeps the list clear of the scaffold's bars. Tapping an alert navigates by
        // its id through Routes.motionAlert.
        EventsScreen(
            modifier = Modifier.padding(padding),
            viewModel = vm,
            onEventClick = { event -> navController.navigate(Routes.motionAlert(event.id)) },
        )
    }
}
