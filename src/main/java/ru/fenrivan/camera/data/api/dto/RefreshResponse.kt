/*
 * Serializable payload that decodes both an access string and a refresh string.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val access: String,
    val refresh: String,
)
