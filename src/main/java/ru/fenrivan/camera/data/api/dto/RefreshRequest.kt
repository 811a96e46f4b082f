/*
 * Serializable payload whose only field is the refresh string, encoded by kotlinx.serialization.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refresh: String,
)
