/*
 * Holds one log record as a kotlinx-serializable data class whose fields are all text.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Stacktrace, deviceModel and appVersion default to null, so callers may leave them out.
 */
@Serializable
data class LogEntry(
    val timestamp: String,
    val level: String,
    val tag: String,
    val message: String,
    val stacktrace: String? = null,
    val deviceModel: String? = null,
    val appVersion: String? = null
)
