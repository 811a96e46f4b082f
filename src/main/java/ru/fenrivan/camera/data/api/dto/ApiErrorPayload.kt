/*
 * Serializable error detail whose code and message are both required non-null strings.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorPayload(val code: String, val message: String)
