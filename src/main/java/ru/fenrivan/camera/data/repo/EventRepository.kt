/*
 * Forwards motion-event history calls to FenrivanApi (paged list, one event by id, setting the
 * false-positive flag) without caching anything.
 */
package ru.fenrivan.camera.data.repo

import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.dto.EventsListResponse
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.data.api.dto.PatchEventRequest

/** История событий движения. */
class EventRepository(private val api: FenrivanApi) {

    /**
     * By default this asks for 50 events from all devices; a null deviceId or before is passed to
     * api.events as null.
     */
    suspend fun list(limit: Int = 50, deviceId: String? = null, before: String? = null): EventsListResponse =
        api.events(limit = limit, deviceId = deviceId, before = before)

    suspend fun get(id: String): MotionEventDto = api.event(id)

    suspend fun markFalsePositive(id: String, value: Boolean): MotionEventDto =
        api.patchEvent(id, PatchEventRequest(falsePositive = value))
}
