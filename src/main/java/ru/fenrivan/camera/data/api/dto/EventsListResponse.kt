/*
 * Serializable page of motion events; a missing hasMore field decodes as false.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EventsListResponse(
    val events: List<MotionEventDto>,
    val hasMore: Boolean = false,
)
