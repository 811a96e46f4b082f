package ru.fenrivan.camera.data.api

import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import ru.fenrivan.camera.data.api.dto.RefreshRequest
import ru.fenrivan.camera.data.api.dto.RefreshResponse
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Обновляет access-токен когда получает 401, повторяет запрос с новым токеном.
 *
 * Оборачивает [refreshLock] (synchronized), чтобы параллельные 401 от нескольких
 * запросов не вызывали несколько refresh-запросов одновременно (classic token refresh race).
 *
 * Если refresh не срабатывает, чистит токены и вызывает [onSessionExpired].
 */
class RefreshAuthenticator(
    private val tokenStorage: TokenStorage,
    private val baseUrl: String,
    private val json: Json,
    private val onSessionExpired: () -> Unit,
) : Authenticator {

    private val refreshLock = Any()

    // Число ответов в цепочке priorResponse.
    private fun responseCount(response: Response): Int {
        // Counts this response too: the first 401 gives 1, and a 401 on the retried request gives
        // 2, which stops further retries.
        var count = 1
        var r = response.priorResponse
        while (r != null) { count++; r = r.priorResponse }
        return count
    }

    /**
     * Returning a request retries it. Returning null gives up, and the 401 reaches the caller.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // Если уже сделали одну попытку refresh и снова 401 — сессия умерла, сдаёмся.
        if (responseCount(response) >= 2) return null

        // Auth-эндпоинты не рефрешим (иначе login-401 = бесконечный refresh loop).
        val originalPath = response.request.url.encodedPath
        // Matches any path containing "/api/auth/", not just refresh.
        if (originalPath.contains("/api/auth/")) return null

        synchronized(refreshLock) {
            // Другой поток мог успеть обновить токен, пока мы ждали lock.
            val currentAccess = tokenStorage.load().accessToken
            val originalAuth = response.request.header("Authorization")
            // A request sent without Authorization also takes this branch while a token is stored.
            // If no access token is stored, the code goes on to refresh.
            if (currentAccess != null && originalAuth != "Bearer $currentAccess") {
                // Токен уже обновлён параллельным потоком — просто ретрай со свежим.
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $currentAccess")
                    .build()
            }

            // Tokens are left as stored here, unlike the failed-refresh path below.
            val refresh = tokenStorage.load().refreshToken ?: run {
                onSessionExpired()
                return null
            }

            // Null covers network errors, non-2xx status and unparsable JSON alike. Each of them
            // ends the session. onSessionExpired runs on the OkHttp thread while the lock is held.
            val newTokens = doRefresh(refresh) ?: run {
                ClientLogger.warn(TAG, "Token refresh failed — forcing session expiry")
                tokenStorage.clear()
                onSessionExpired()
                return null
            }

            // Stored before the lock is released, so threads waiting on it see the new token and
            // retry without a second refresh.
            tokenStorage.updateTokens(newTokens.access, newTokens.refresh)

            return response.request.newBuilder()
                .header("Authorization", "Bearer ${newTokens.access}")
                .build()
        }
    }

    /**
     * Created on first refresh only. No timeouts are set, so OkHttp's defaults apply.
     */
    private val plainClient by lazy {
        // Отдельный клиент без интерцепторов — чтобы refresh-запрос не рекурсировал
        // через AuthInterceptor/Authenticator.
        OkHttpClient.Builder().build()
    }

    private fun doRefresh(refresh: String): RefreshResponse? {
        return try {
            val body = RefreshRequest.serializer().let { s ->
                json.encodeToString(s, RefreshRequest(refresh))
            }.toRequestBody(JSON_MEDIA)

            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/auth/refresh")
                .post(body)
                .header("Content-Type", "application/json")
                .build()

            plainClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val raw = resp.body?.string().orEmpty()
                json.decodeFromString(RefreshResponse.serializer(), raw)
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "RefreshAuth"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
