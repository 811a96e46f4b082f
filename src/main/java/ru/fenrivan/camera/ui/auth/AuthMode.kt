/*
 * Chooses whether the auth form's submit calls login or register.
 */
package ru.fenrivan.camera.ui.auth

enum class AuthMode {
    LOGIN,
    REGISTER,
}
