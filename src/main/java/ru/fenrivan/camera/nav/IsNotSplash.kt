package ru.fenrivan.camera.nav

/**
 * Accepts every route except the "splash" route.
 */
internal val isNotSplash: suspend (String) -> Boolean = { route -> route != "splash" }
