/*
 * Defines a dark palette and a light palette of Compose colors, where every dark name has a
 * same-named Light counterpart. Each value is a 0xAARRGGBB long, so the first byte is alpha.
 */
package ru.fenrivan.camera.ui.theme

import androidx.compose.ui.graphics.Color

/** Dark. */
val FenrivanBg = Color(0xFF36322B)
val FenrivanSurface = Color(0xFF3D3931)
val FenrivanSurface2 = Color(0xFF44403A)
/**
 * Same value as FenrivanSurface2; editing one does not change the other.
 */
val FenrivanCard = Color(0xFF44403A)
val FenrivanCard2 = Color(0xFF4C4842)
/**
 * Alpha 0x80 (128/255, about 50%) makes this line color translucent.
 */
val FenrivanLine = Color(0x80525049)
val FenrivanLineStrong = Color(0xFF615C54)
/**
 * Fg through Fg4 get steadily darker here, while the Light set's Fg through Fg4 get steadily
 * lighter.
 */
val FenrivanFg = Color(0xFFF5F1EA)
val FenrivanFg2 = Color(0xFFC9C4BB)
val FenrivanFg3 = Color(0xFF9A958D)
val FenrivanFg4 = Color(0xFF787067)
val FenrivanAccent = Color(0xFF9DD4B0)
/**
 * Same RGB as FenrivanAccent at alpha 0x29 (41/255, about 16%).
 */
val FenrivanAccentSoft = Color(0x299DD4B0)
val FenrivanAccentFg = Color(0xFF1D2A22)
val FenrivanWarn = Color(0xFFE0A95B)
val FenrivanDanger = Color(0xFFE36755)
val FenrivanInfo = Color(0xFF7FB6E0)

/** Light. */
val FenrivanBgLight = Color(0xFFF8F6F2)
val FenrivanSurfaceLight = Color(0xFFF1ECE5)
val FenrivanSurface2Light = Color(0xFFE8E2DA)
val FenrivanCardLight = Color(0xFFFFFFFF)
val FenrivanCard2Light = Color(0xFFFAF7F2)
/**
 * Alpha 0x40 (64/255, about 25%) makes this line color translucent.
 */
val FenrivanLineLight = Color(0x40A39D92)
val FenrivanLineStrongLight = Color(0xFFC9C0B2)
val FenrivanFgLight = Color(0xFF2A2620)
val FenrivanFg2Light = Color(0xFF5C5346)
val FenrivanFg3Light = Color(0xFF8A8174)
val FenrivanFg4Light = Color(0xFFA89F8E)
val FenrivanAccentLight = Color(0xFF7BB590)
/**
 * Same RGB as FenrivanAccentLight at alpha 0x29, mirroring the dark soft accent.
 */
val FenrivanAccentSoftLight = Color(0x297BB590)
/**
 * Same white as FenrivanCardLight, but the two are set separately.
 */
val FenrivanAccentFgLight = Color(0xFFFFFFFF)
val FenrivanWarnLight = Color(0xFFC58A3F)
val FenrivanDangerLight = Color(0xFFC54F3D)
val FenrivanInfoLight = Color(0xFF5896C5)
