package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Настройки устройства. */
@Serializable
data class DeviceSettingsResponse(val settings: JsonObject)
