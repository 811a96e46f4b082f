package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Motion detection event.
 */
@Serializable
data class MotionEventDto(
    val id: String,
    val deviceId: String,
    val cameraName: String,
    val timestamp: String,
    val detectedObject: String,
    val confidence: Float? = null,
    val duration: Int = 1,
    val falsePositive: Boolean = false,
    val createdAt: String,
    val hasClip: Boolean = false,
    val clipDurationMs: Long? = null
)
