package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * id, name and createdAt are required in JSON; the other fields may be absent.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val name: String,
    val model: String? = null,
    val lastSeen: String? = null,
    val createdAt: String,
    /** Flat JSON settings map e.g. `{ "motionSensitivity": 3, "clipAudioEnabled": false }`. */
    val settings: JsonObject? = null,
)
