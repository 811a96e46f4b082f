/*
 * Request body for sign-up; the property names are the JSON keys.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
)
