/*
 * Serializable request body that sets one event's false-positive flag to true or false.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PatchEventRequest(
    val falsePositive: Boolean
)
