/*
 * Turns an ISO-8601 timestamp string into a Russian relative "last seen" label. `format` parses
 * the string through a three-step fallback, then picks a label for under a minute, for minutes,
 * for hours within the same local day, or a calendar label computed in the system zone. Number
 * words come from `pluralRu`.
 */
package ru.fenrivan.camera.ui.home

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Форматирует время последней активности (ISO-8601) в относительную подпись:
 * «только что», «N минут/часов назад», «сегодня» / «вчера» / дата.
 */
object LastSeenFormatter {

    /**
     * Read once when the object is initialised, so a later change of the default zone is not
     * picked up.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    private val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** Невалидный/пустой `raw` → «Никогда не подключалась». */
    fun format(raw: String?, now: Instant = Instant.now()): String {
        if (raw.isNullOrBlank()) return "Никогда не подключалась"
        val ts = parse(raw) ?: return "Никогда не подключалась"

        val diff = Duration.between(ts, now)
        // A timestamp later than `now` gets the same label as a fresh one.
        if (diff.isNegative) return "только что"
        val minutes = diff.toMinutes()
        if (minutes < 1) return "только что"
        if (minutes < 60) return "$minutes ${pluralMinutes(minutes)} назад"
        val hours = diff.toHours()
        // Hours show only within the same local day. For example, 23:30 seen at 01:00 next day
        // gives hours = 1, but the dates differ, so the result is «вчера».
        if (hours < 24 && sameLocalDay(ts, now)) return "$hours ${pluralHours(hours)} назад"

        val tsDate = ts.atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        return when {
            tsDate == today -> "сегодня"
            tsDate == today.minusDays(1) -> "вчера"
            // `monthValue` runs 1..12, so the index stays within 0..11.
            tsDate.year == today.year -> "${tsDate.dayOfMonth} ${months[tsDate.monthValue - 1]}"
            else -> "${tsDate.dayOfMonth} ${months[tsDate.monthValue - 1]} ${tsDate.year}"
        }
    }

    private fun sameLocalDay(a: Instant, b: Instant): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    /** Сначала `Instant.parse`, затем `ISO_OFFSET_DATE_TIME`, затем `Instant.parse` в верхнем регистре. */
    private fun parse(raw: String): Instant? =
        runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching {
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(raw, Instant::from)
            }.getOrNull()
            ?: runCatching { Instant.parse(raw.uppercase(Locale.ROOT)) }.getOrNull()

    private fun pluralMinutes(n: Long): String = pluralRu(n, "минуту", "минуты", "минут")
    private fun pluralHours(n: Long): String = pluralRu(n, "час", "часа", "часов")

    private fun pluralRu(n: Long, one: String, few: String, many: String): String {
        // Russian rule by last digits: 21 → «минуту», 22 → «минуты», 25 → «минут», 112 (mod100 =
        // 12) → «минут».
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            mod100 in 11..14 -> many
            mod10 == 1L -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }
}
