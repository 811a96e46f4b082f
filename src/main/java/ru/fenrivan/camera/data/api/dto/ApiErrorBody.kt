/*
 * Serializable wrapper mapping a JSON object's "error" field to an ApiErrorPayload.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: ApiErrorPayload)
