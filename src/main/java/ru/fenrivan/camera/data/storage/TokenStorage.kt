/*
 * Stores auth tokens and the user profile in a private SharedPreferences file and reads them back
 * as an AuthSnapshot. All methods synchronize on the instance, and writes use apply, so the write
 * to disk happens asynchronously.
 */
package ru.fenrivan.camera.data.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище токенов и профиля в обычных SharedPreferences.
 */
class TokenStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun save(accessToken: String, refreshToken: String, userId: String, userEmail: String) {
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_EMAIL, userEmail)
            .apply()
    }

    /**
     * Replaces only the token pair and keeps the stored user id and email.
     */
    @Synchronized
    fun updateTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .apply()
    }

    /**
     * Missing keys come back as null, so after clear the snapshot reports that the user is not
     * logged in.
     */
    @Synchronized
    fun load(): AuthSnapshot = AuthSnapshot(
        accessToken = prefs.getString(KEY_ACCESS, null),
        refreshToken = prefs.getString(KEY_REFRESH, null),
        userId = prefs.getString(KEY_USER_ID, null),
        userEmail = prefs.getString(KEY_USER_EMAIL, null)
    )

    @Synchronized
    fun clear() {
        // Removes every key in this preferences file, not only the keys this class writes.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val FILE_NAME = "fenrivan_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_EMAIL = "user_email"
    }
}
