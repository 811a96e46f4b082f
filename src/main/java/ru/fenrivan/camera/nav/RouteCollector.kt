package ru.fenrivan.camera.nav

import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Intermediate [FlowCollector] that strips the [NavBackStackEntry] wrapper from
 * emissions and forwards only the non-null route string to [downstream].
 */
internal class RouteCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<NavBackStackEntry> {
    override suspend fun emit(value: NavBackStackEntry) {
        // Entries without a route are dropped, so downstream only ever receives non-null routes.
        value.destination.route?.let { downstream.emit(it) }
    }
}
