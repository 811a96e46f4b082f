/*
 * Defines three permission states: pending, granted or needing attention.
 */
package ru.fenrivan.camera.ui.permissions

enum class PermissionStatus { PENDING, GRANTED, ATTENTION }
