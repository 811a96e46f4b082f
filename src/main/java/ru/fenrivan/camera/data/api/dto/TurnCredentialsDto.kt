/*
 * Serializable record carrying TURN login, credential, lifetime value and server URLs.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentialsDto(
    val username: String,
    val credential: String,
    val ttl: Int,
    val urls: List<String>,
)
