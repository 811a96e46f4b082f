/*
 * Lists the three visual variants a button can be drawn in.
 */
package ru.fenrivan.camera.ui.components

enum class FenrivanButtonStyle { PRIMARY, SECONDARY, GHOST }
