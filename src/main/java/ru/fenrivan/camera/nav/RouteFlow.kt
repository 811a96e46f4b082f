package ru.fenrivan.camera.nav

import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Views a flow of back-stack entries as a flow of route strings, skipping
 * entries whose destination has no route.
 */
internal class RouteFlow(
    private val upstream: Flow<NavBackStackEntry>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection wraps its own collector, so every downstream collector triggers a
        // separate upstream collection.
        upstream.collect(RouteCollector(collector))
    }
}
