/*
 * Serializable request body that carries device settings as a free-form JSON object.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PatchDeviceSettingsRequest(
    val settings: JsonObject
)
