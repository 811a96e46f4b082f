package ru.fenrivan.camera.data.repo

import java.util.concurrent.CancellationException

import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.dto.AuthResponse
import ru.fenrivan.camera.data.api.dto.LoginRequest
import ru.fenrivan.camera.data.api.dto.LogoutRequest
import ru.fenrivan.camera.data.api.dto.RegisterRequest
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.AuthSnapshot
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Тонкий слой над [FenrivanApi] + [TokenStorage]. UI-слой зовёт login/register/logout.
 *
 * Ошибки login/register пробрасываются как есть.
 */
class AuthRepository(
    private val api: FenrivanApi,
    private val tokenStorage: TokenStorage,
    private val appPreferences: AppPreferences,
) {
    suspend fun register(email: String, password: String): AuthResponse =
        api.register(RegisterRequest(email, password)).also { persist(it); ClientLogger.flushNow() }

    suspend fun login(email: String, password: String): AuthResponse =
        api.login(LoginRequest(email, password)).also { persist(it); ClientLogger.flushNow() }

    /** Best-effort отзыв refresh + очистка локального состояния (и роли). */
    suspend fun logout() {
        // The refresh token is read before the finally block clears storage; otherwise there would
        // be nothing left to revoke.
        val refresh = tokenStorage.load().refreshToken
        try {
            // With no refresh token the server call is skipped, but local cleanup still happens.
            if (!refresh.isNullOrBlank()) api.logout(LogoutRequest(refresh))
        } catch (e: Exception) {
            if (e is CancellationException) throw e // не глотаем отмену корутины
            // прочие ошибки отзыва игнорируются — локальная очистка всё равно выполняется
        } finally {
            // This runs even when the revoke call fails or the coroutine is cancelled, so local
            // tokens and the role are always wiped.
            tokenStorage.clear()
            appPreferences.clearRole()
        }
    }

    /** Текущая сессия (синхронный снапшот из [TokenStorage]). */
    fun currentSession(): AuthSnapshot = tokenStorage.load()

    /**
     * The access and refresh tokens are saved together with the user's id and email, replacing the
     * previous session.
     */
    private fun persist(resp: AuthResponse) {
        tokenStorage.save(resp.access, resp.refresh, resp.user.id, resp.user.email)
    }
}
