/*
 * Serializable body for posting a detected motion event; confidence is optional and duration
 * defaults to 1.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostMotionEventRequest(
    val timestamp: String,
    val detectedObject: String,
    val confidence: Float? = null,
    val duration: Int = 1
)
