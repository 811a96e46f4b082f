/*
 * Groups log entries into one kotlinx-serializable object, so a batch encodes with a single
 * entries list.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogBatch(
    val entries: List<LogEntry>
)
