package ru.fenrivan.camera.webrtc

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys; all four fields are required.
 */
@Serializable
data class TurnCredentialsBody(
    val username: String,
    val credential: String,
    val ttl: Int,
    val urls: List<String>,
)
