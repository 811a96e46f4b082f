package ru.fenrivan.camera.ui.events

import java.time.Instant

/** Парсим ISO timestamp в epoch millis. При ошибке разбора — null. */
fun parseIsoSafe(s: String): Long? = runCatching {
    // Instant.parse throws on malformed input, and runCatching maps any failure to null.
    Instant.parse(s).toEpochMilli()
}.getOrNull()
