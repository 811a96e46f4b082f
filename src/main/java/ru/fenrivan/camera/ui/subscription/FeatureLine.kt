/*
 * Holds one feature label with a flag telling whether it is included.
 */
package ru.fenrivan.camera.ui.subscription

internal data class FeatureLine(val label: String, val included: Boolean)
