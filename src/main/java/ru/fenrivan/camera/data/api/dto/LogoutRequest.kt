package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

/**
 * The refresh token to revoke.
 */
@Serializable
data class LogoutRequest(
    val refresh: String,
)
