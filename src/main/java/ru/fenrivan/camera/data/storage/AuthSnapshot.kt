/*
 * Holds stored auth fields; it counts as logged in only when both the access and refresh tokens
 * are non-blank.
 */
package ru.fenrivan.camera.data.storage

data class AuthSnapshot(
    val accessToken: String?,
    val refreshToken: String?,
    val userId: String?,
    val userEmail: String?
) {
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()
}
