/*
 * Holds a fixed set of 24×24 vector glyphs, each exposed as a property whose ImageVector is built
 * from SVG path strings the first time it is read. Every lazy property calls the private builder
 * ic with a name and one path string, and ic turns each string into a filled path on a 24-unit
 * viewport with a 24 dp default size. A few properties are plain getters that return another
 * glyph's instance instead of building their own. The only state is the cached vectors, and no
 * call order is required.
 */
package ru.fenrivan.camera.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Набор иконок.
 * Path-данные в нотации SVG-viewBox 24×24.
 */
object FenrivanIcons {

    /**
     * Each by lazy property builds its vector at most once, on first read, and returns that cached
     * instance afterwards. The default synchronized lazy mode makes a second thread that reads
     * during the first build wait for it rather than build again. Here the path is the body
     * outline plus two lens circles, each circle drawn as two arcs that return to their start
     * point.
     */
    val camera: ImageVector by lazy { ic("FenrivanCamera",
        "M9 3a2 2 0 0 0-1.79 1.11L6.62 5H4a3 3 0 0 0-3 3v10a3 3 0 0 0 3 3h16a3 3 0 0 0 3-3V8a3 3 0 0 0-3-3h-2.62l-.59-.89A2 2 0 0 0 15 3H9zm3 5.5a5 5 0 1 1 0 10 5 5 0 0 1 0-10zm0 2.5a2.5 2.5 0 1 0 0 5 2.5 2.5 0 0 0 0-5z") }
    val eye: ImageVector by lazy { ic("FenrivanEye",
        "M12 5C6 5 1.7 9.5 1 12c.7 2.5 5 7 11 7s10.3-4.5 11-7c-.7-2.5-5-7-11-7zm0 3.5a3.5 3.5 0 1 1 0 7 3.5 3.5 0 0 1 0-7z") }
    val eyeOff: ImageVector by lazy { ic("FenrivanEyeOff",
        "M2 4.3 3.4 2.9l17.7 17.7-1.4 1.4-3.5-3.5C14.9 19 13.5 19 12 19c-6 0-10.3-4.5-11-7 .4-1.3 1.7-3 3.8-4.4L2 4.3zm17.2 11L17 13.1c.3-.7.4-1.4.4-2.1a3 3 0 0 0-4.6-2.5L11.1 6.7C11.5 6.6 11.7 6.5 12 6.5c6 0 10.3 4.5 11 5.5-.7 1.4-2.3 3-4.8 3.3z") }
    val shield: ImageVector by lazy { ic("FenrivanShield",
        "M12 2 4 5v6.5c0 5 3.4 9.4 8 10.5 4.6-1.1 8-5.5 8-10.5V5l-8-3zm-1 14-3.5-3.5L9 11l2 2 4-4 1.5 1.5L11 16z") }
    /**
     * Traced: the apex is (12,3), then (2,12), h3 to (5,12), down to (5,20), right to (9,20), up
     * to (9,14), across to (15,14) and down to (15,20). The right side mirrors this. The door is
     * therefore a notch in the one outline, not a hole that depends on winding.
     */
    val home: ImageVector by lazy { ic("FenrivanHome",
        "M12 3 2 12h3v8h4v-6h6v6h4v-8h3L12 3z") }
    val bell: ImageVector by lazy { ic("FenrivanBell",
        "M12 22a2.5 2.5 0 0 0 2.45-2h-4.9A2.5 2.5 0 0 0 12 22zm7-6V11a7 7 0 0 0-6-6.92V3a1 1 0 1 0-2 0v1.08A7 7 0 0 0 5 11v5l-2 2v1h18v-1l-2-2z") }
    val settings: ImageVector by lazy { ic("FenrivanSettings",
        "M19.4 13a7.6 7.6 0 0 0 0-2l2-1.6-2-3.4-2.4.8a7.7 7.7 0 0 0-1.8-1L14.8 3h-3.6l-.4 2.8a7.7 7.7 0 0 0-1.8 1l-2.4-.8-2 3.4 2 1.6a7.6 7.6 0 0 0 0 2l-2 1.6 2 3.4 2.4-.8a7.7 7.7 0 0 0 1.8 1l.4 2.8h3.6l.4-2.8a7.7 7.7 0 0 0 1.8-1l2.4.8 2-3.4-2-1.6zM12 15.5a3.5 3.5 0 1 1 0-7 3.5 3.5 0 0 1 0 7z") }

    // ─── Controls ──────────────────────────────────
    val play: ImageVector by lazy { ic("FenrivanPlay",
        "M7 4v16l13-8L7 4z") }
    /**
     * Two subpaths in one string: a 4×16 bar spanning x 6 to 10 and another spanning x 14 to 18,
     * with a 4-unit gap. They do not overlap, so the fill rule has no effect on this glyph.
     */
    val pause: ImageVector by lazy { ic("FenrivanPause",
        "M6 4h4v16H6zM14 4h4v16h-4z") }
    val mic: ImageVector by lazy { ic("FenrivanMic",
        "M12 14a3 3 0 0 0 3-3V5a3 3 0 1 0-6 0v6a3 3 0 0 0 3 3zM5 11a7 7 0 0 0 14 0h-2a5 5 0 0 1-10 0H5zm6 9v2h2v-2h-2z") }
    val micOff: ImageVector by lazy { ic("FenrivanMicOff",
        "M3.3 4.7 4.7 3.3 21 19.6l-1.4 1.4-3.3-3.3a7 7 0 0 1-3.3 1.6V22h-2v-2.7A7 7 0 0 1 5 11h2a5 5 0 0 0 7.6 4.3l-1.5-1.5A3 3 0 0 1 9 11v-.6L3.3 4.7zM9 5a3 3 0 0 1 6 0v6c0 .1 0 .2 0 .3L9 5.3V5z") }
    val flash: ImageVector by lazy { ic("FenrivanFlash",
        "M13 2 4 14h6l-1 8 9-12h-6l1-8z") }
    /**
     * This is a getter, not a lazy, so it builds nothing of its own and returns the very instance
     * held by flash. Its first read triggers flash's build.
     */
    val flashOff: ImageVector get() = flash // same glyph
    val volume: ImageVector by lazy { ic("FenrivanVolume",
        "M3 9v6h4l5 5V4L7 9H3zm13.5 3a4.5 4.5 0 0 0-2.5-4v8a4.5 4.5 0 0 0 2.5-4zM14 3.2V5.3a7 7 0 0 1 0 13.4v2A9 9 0 0 0 14 3.2z") }
    val volumeOff: ImageVector by lazy { ic("FenrivanVolumeOff",
        "M16.5 12a4.5 4.5 0 0 0-2.5-4v2.2l2.5 2.5V12zM3 9v6h4l5 5v-6.7L4.4 5.4 3 6.8 8.7 12.6 3 9zm14.5 3 2 2 2.5-2.5-2-2L18 12l-.5 0z") }
    val record: ImageVector by lazy { ic("FenrivanRecord",
        "M6 12a6 6 0 1 0 12 0 6 6 0 0 0-12 0z") }

    // ─── Brands / actions ──────────────────────────
    val telegram: ImageVector by lazy { ic("FenrivanTelegram",
        "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm4.6 6.8-1.7 8c-.1.5-.5.6-1 .4l-2.7-2-1.3 1.3c-.2.2-.3.3-.6.3l.2-2.7 4.9-4.4c.2-.2 0-.3-.3-.1L7.9 12.7l-2.6-.8c-.6-.2-.6-.6.1-.9l10.2-3.9c.5-.2.9.1.7.7z") }
    val google: ImageVector by lazy { ic("FenrivanGoogle",
        "M21.6 11.1H12v2.9h5.5a5.4 5.4 0 0 1-5.5 4.2c-3.3 0-6-2.8-6-6.2 0-3.5 2.7-6.2 6-6.2 1.5 0 2.9.5 4 1.5L18 5.2A9 9 0 0 0 12 3a9 9 0 1 0 9 9.5l.6-1.4z") }
    val mail: ImageVector by lazy { ic("FenrivanMail",
        "M4 6h16a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2zm0 2v.4l8 5 8-5V8H4z") }
    val wifi: ImageVector by lazy { ic("FenrivanWifi",
        "M12 4a16 16 0 0 0-11 4.4l2 2A13 13 0 0 1 12 7a13 13 0 0 1 9 3.4l2-2A16 16 0 0 0 12 4zm0 5a11 11 0 0 0-7 2.5l2 2A8 8 0 0 1 12 12a8 8 0 0 1 5 1.5l2-2A11 11 0 0 0 12 9zm0 5a6 6 0 0 0-3.6 1.2l3.6 3.8 3.6-3.8A6 6 0 0 0 12 14z") }
    val wifiOff: ImageVector by lazy { ic("FenrivanWifiOff",
        "M3.3 4.7 4.7 3.3 20.7 19.3 19.3 20.7l-3-3-4.3 4.5L1 11.2A16 16 0 0 1 6 8.4L3.3 4.7zM23 11.2l-2 2a13 13 0 0 0-9-3.4c-.1 0-.3 0-.4 0L9.7 7.7A16 16 0 0 1 23 11.2z") }
    /**
     * The outline runs clockwise on screen, (18,6) down to (18,18), left to (6,18), then up. Each
     * bar, such as (8,8) down to (8,16), right to (10,16), then up, runs the other way. Under
     * NonZero the two bars therefore appear as cut-outs 8 units tall, from y 8 to 16.
     */
    val battery: ImageVector by lazy { ic("FenrivanBattery",
        "M16 4v2h2v12H6V6h2V4h2v2h4V4h2zM8 8v8h2v-8H8zm4 0v8h2v-8h-2z") }
    /**
     * The same outline as battery, but the two cut-out bars run from y 11 to 16, so they are 5
     * units tall instead of 8.
     */
    val batteryHalf: ImageVector by lazy { ic("FenrivanBatteryHalf",
        "M16 4v2h2v12H6V6h2V4h2v2h4V4h2zM8 11v5h2v-5H8zm4 0v5h2v-5h-2z") }
    /**
     * The single inner square, (7,7) down to (7,17), right to (17,17), then up, winds against the
     * outline and leaves one 10×10 hole.
     */
    val batteryEmpty: ImageVector by lazy { ic("FenrivanBatteryEmpty",
        "M16 4v2h2v12H6V6h2V4h2v2h4V4h2zM7 7v10h10V7H7z") }
    val motion: ImageVector by lazy { ic("FenrivanMotion",
        "M13 5.5a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3zM9.8 7.5l-3.6 1.8L7 11l2-1V13l-3 8.5h2L10.5 15l1.5 2v5h2v-6.5l-2.1-2 .6-3.1a8 8 0 0 0 6 2.6v-2a6 6 0 0 1-5-2.8L12 6.6a3 3 0 0 0-2.2.9z") }
    val moon: ImageVector by lazy { ic("FenrivanMoon",
        "M20 13.5A8 8 0 0 1 9.5 4 8 8 0 1 0 20 13.5z") }
    val sun: ImageVector by lazy { ic("FenrivanSun",
        "M12 7a5 5 0 1 0 0 10 5 5 0 0 0 0-10zm0-5v3h-2V2h2zm0 17v3h-2v-3h2zm10-7v2h-3v-2h3zM5 12v2H2v-2h3zm14.1-7.5 1.4 1.4-2.1 2.1-1.4-1.4 2.1-2.1zM5.5 18 7 19.5 4.9 21.6 3.5 20.1 5.5 18zM18.5 18l2.1 2.1-1.4 1.4L17 19.5l1.5-1.5zM5.5 6 3.5 3.9l1.4-1.4L7 4.6 5.5 6z") }
    val folder: ImageVector by lazy { ic("FenrivanFolder",
        "M10 4H4a2 2 0 0 0-2 2v12a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-8l-2-2z") }
    val crown: ImageVector by lazy { ic("FenrivanCrown",
        "M5 16h14l2-9-5 3-4-6-4 6-5-3 2 9zm0 2v2h14v-2H5z") }
    val lock: ImageVector by lazy { ic("FenrivanLock",
        "M12 2a5 5 0 0 0-5 5v3H6a2 2 0 0 0-2 2v8a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-8a2 2 0 0 0-2-2h-1V7a5 5 0 0 0-5-5zm-3 8V7a3 3 0 1 1 6 0v3H9z") }
    val qrCode: ImageVector by lazy { ic("FenrivanQrCode",
        "M3 3h8v8H3V3zm2 2v4h4V5H5zm8-2h8v8h-8V3zm2 2v4h4V5h-4zM3 13h8v8H3v-8zm2 2v4h4v-4H5zm10 0h2v2h-2v-2zm2 2h2v2h-2v-2zm-2 2h2v2h-2v-2zm4-4h2v2h-2v-2zm0 4h2v2h-2v-2z") }

    // ─── Misc glyphs ───────────────────────────────
    val add: ImageVector by lazy { ic("FenrivanAdd",
        "M11 4h2v7h7v2h-7v7h-2v-7H4v-2h7V4z") }
    val chevron: ImageVector by lazy { ic("FenrivanChevron",
        "M9 6 7.6 7.4 12.2 12 7.6 16.6 9 18l6-6z") }
    /**
     * This is the chevron shape turned a quarter. The tip is (12,15) after the relative l6 6,
     * where chevron's tip is (15,12).
     */
    val chevronDown: ImageVector by lazy { ic("FenrivanChevronDown",
        "M6 9 7.4 7.6 12 12.2l4.6-4.6L18 9l-6 6z") }
    val close: ImageVector by lazy { ic("FenrivanClose",
        "M19 6.4 17.6 5 12 10.6 6.4 5 5 6.4 10.6 12 5 17.6 6.4 19 12 13.4 17.6 19 19 17.6 13.4 12z") }
    val check: ImageVector by lazy { ic("FenrivanCheck",
        "M9 16.2 4.8 12 3.4 13.4 9 19 21 7l-1.4-1.4z") }
    val trash: ImageVector by lazy { ic("FenrivanTrash",
        "M9 3v1H4v2h1v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V6h1V4h-5V3H9zm0 5h2v10H9V8zm4 0h2v10h-2V8z") }
    val share: ImageVector by lazy { ic("FenrivanShare",
        "M18 16a3 3 0 0 0-2.3 1.1l-7.7-4.5a3 3 0 0 0 0-1.2l7.7-4.5a3 3 0 1 0-1-1.7L7 9.7a3 3 0 1 0 0 4.6l7.7 4.5a3 3 0 1 0 3.3-2.8z") }
    val phone: ImageVector by lazy { ic("FenrivanPhone",
        "M8 2h8a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2zm3 17h2v2h-2v-2zM8 4v14h8V4H8z") }
    val phoneStand: ImageVector by lazy { ic("FenrivanPhoneStand",
        "M7 2h10a1.5 1.5 0 0 1 1.5 1.5v15A1.5 1.5 0 0 1 17 20H7a1.5 1.5 0 0 1-1.5-1.5v-15A1.5 1.5 0 0 1 7 2zm-3 20h16v-2H4v2zM10 4h4v1h-4V4z") }
    /**
     * Four 8×8 squares with corners at 3 and 13 on each axis, leaving 2-unit gaps between x 11 and
     * 13 and between y 11 and 13.
     */
    val grid: ImageVector by lazy { ic("FenrivanGrid",
        "M3 3h8v8H3zm10 0h8v8h-8zM3 13h8v8H3zm10 0h8v8h-8z") }
    /**
     * Three 18×3 bars with tops at y 5, 10.5 and 16, so each gap is 2.5 units.
     */
    val listIcon: ImageVector by lazy { ic("FenrivanList",
        "M3 5h18v3H3zm0 5.5h18v3H3zm0 5.5h18v3H3z") }
    val search: ImageVector by lazy { ic("FenrivanSearch",
        "M10 4a6 6 0 1 0 0 12 6 6 0 0 0 4.3-1.8l5.3 5.3 1.4-1.4-5.3-5.3A6 6 0 0 0 10 4z") }
    val download: ImageVector by lazy { ic("FenrivanDownload",
        "M12 3v10.2l-3-3L7.6 11.6 12 16l4.4-4.4-1.4-1.4-3 3V3h-2zM5 18v2h14v-2H5z") }
    val back: ImageVector by lazy { ic("FenrivanBack",
        "M20 11H7.8l5.6-5.6L12 4l-8 8 8 8 1.4-1.4L7.8 13H20v-2z") }
    val refresh: ImageVector by lazy { ic("FenrivanRefresh",
        "M12 4V1L7 6l5 5V8a4 4 0 0 1 4 4 4 4 0 0 1-.6 2l1.5 1.5A6 6 0 0 0 12 4zm-6.9 4.5A6 6 0 0 0 12 18v3l5-5-5-5v3a4 4 0 0 1-4-4 4 4 0 0 1 .6-2l-1.5-1.5z") }
    /**
     * This is the same two-arc circle construction as record, centred on (12,12), but with radius
     * 4 (x from 8 to 16) instead of 6.
     */
    val dot: ImageVector by lazy { ic("FenrivanDot",
        "M8 12a4 4 0 1 0 8 0 4 4 0 0 0-8 0z") }
    val sparkle: ImageVector by lazy { ic("FenrivanSparkle",
        "M12 2 13.8 8.2 20 10l-6.2 1.8L12 18l-1.8-6.2L4 10l6.2-1.8L12 2zM19 14l.8 2.2L22 17l-2.2.8L19 20l-.8-2.2L16 17l2.2-.8L19 14z") }
    val cloud: ImageVector by lazy { ic("FenrivanCloud",
        "M6.5 19A4.5 4.5 0 0 1 5 10.2a6 6 0 0 1 11.7-1.3A4 4 0 0 1 19 16.5c0 1.4-1 2.5-2.5 2.5h-10z") }
    val family: ImageVector by lazy { ic("FenrivanFamily",
        "M9 11a3 3 0 1 0 0-6 3 3 0 0 0 0 6zm6 0a3 3 0 1 0 0-6 3 3 0 0 0 0 6zm-6 2c-2.7 0-8 1.3-8 4v2h12v-2c0-1 .4-1.9 1-2.6-1.4-.9-3.5-1.4-5-1.4zm6 0c-.4 0-.8 0-1.2.1A4.5 4.5 0 0 1 15 16v3h8v-2c0-2.7-5.3-4-8-4z") }
    val switchCamera: ImageVector by lazy { ic("FenrivanSwitch",
        "M6 5 2 9l4 4V10h7V8H6V5zm12 6v3h-7v2h7v3l4-4-4-4z") }
    /**
     * This starts with the same lens-and-handle subpath as search and then appends a plus, made of
     * 2-unit arms spanning x 7 to 13 and y 7 to 13, as a second subpath.
     */
    val zoomIn: ImageVector by lazy { ic("FenrivanZoomIn",
        "M10 4a6 6 0 1 0 0 12 6 6 0 0 0 4.3-1.8l5.3 5.3 1.4-1.4-5.3-5.3A6 6 0 0 0 10 4zm-1 3h2v2h2v2h-2v2H9v-2H7V9h2V7z") }
    val filter: ImageVector by lazy { ic("FenrivanFilter",
        "M4 4h16v3l-6 6v6l-4-2v-4L4 7V4z") }
    val calendar: ImageVector by lazy { ic("FenrivanCalendar",
        "M7 2v2H4a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2h-3V2h-2v2H9V2H7zm-3 8h16v10H4V10z") }
    val pin: ImageVector by lazy { ic("FenrivanPin",
        "M16 2 10 8H6l4 4-6 8 8-6 4 4v-4l6-6-6-6z") }
    val question: ImageVector by lazy { ic("FenrivanQuestion",
        "M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20zm1 17h-2v-2h2v2zm2-7-.9 1A2.4 2.4 0 0 0 13 15h-2v-.5c0-.7.4-1.4 1-1.9l1.3-1.3A1.7 1.7 0 0 0 12 8a2 2 0 0 0-2 2H8a4 4 0 1 1 7 2.6V12z") }

    /**
     * The shaft is 2 units wide, spanning x 11 to 13 and running from y 7.8 down to 20. The
     * 1.4-unit diagonal steps form the head, whose apex is at (12,4).
     */
    val arrowUp: ImageVector by lazy { ic("FenrivanArrowUp",
        "M12 4 5 11l1.4 1.4L11 7.8V20h2V7.8l4.6 4.6L19 11z") }

    // ─── Aliases ───────────────────────────────────
    val history: ImageVector get() = calendar    // history → calendar
    /**
     * Like history, this is a getter that returns family's cached instance, so any change to
     * family's path shows up here too.
     */
    val user: ImageVector get() = family         // user → family
    /**
     * There is no declared type; it is inferred as ImageVector from chevron, and the same instance
     * is returned.
     */
    val chevronRight get() = chevron

    // ─── Builder ───────────────────────────────────
    private fun ic(name: String, vararg paths: String): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f).apply {
            // Every call site in this object passes exactly one string, so each glyph is a single
            // path. If several strings were passed, each would become its own path and winding
            // would be counted per path, so a contour in one string could not cut a hole in
            // another. With a 24-unit viewport at the 24 dp default size, one path unit equals one
            // dp until the icon is drawn at another size.
            for (d in paths) {
                // NonZero means a hole appears only where an inner contour winds opposite to the
                // outer one. In camera, the outer lens circle uses sweep flag 1 and the inner one
                // uses 0, which leaves a ring. Flipping an inner sweep flag, or reversing a
                // polygon's point order, fills the hole in. No stroke brush is passed, so only the
                // fill is painted, and the cap and join settings take effect only if a stroke is
                // added. The fill brush is the same opaque colour for every path, so an Icon's
                // tint (drawn SrcIn) recolours the whole glyph; a transparent fill would vanish.
                addPath(
                    pathData = addPathNodes(d),
                    pathFillType = PathFillType.NonZero,
                    fill = SolidColor(Color.Black),
                    strokeLineCap = StrokeCap.Butt,
                    strokeLineJoin = StrokeJoin.Miter,
                )
            }
        }.build()
}
