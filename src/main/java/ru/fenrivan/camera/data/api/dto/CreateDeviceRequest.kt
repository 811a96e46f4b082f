/*
 * Serializable device-creation body; model is optional and defaults to null.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateDeviceRequest(
    val name: String,
    val model: String? = null,
)
