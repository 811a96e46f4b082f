package ru.fenrivan.camera.data.api

import okhttp3.Interceptor
import okhttp3.Response
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Добавляет Authorization: Bearer <accessToken> к каждому запросу.
 *
 * Запросы с заголовком [HEADER_NO_AUTH]: true идут без токена; сам заголовок
 * стрипается здесь — на реальный сервер не отправляется.
 */
class AuthInterceptor(private val tokenStorage: TokenStorage) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val noAuth = original.header(HEADER_NO_AUTH)?.equals("true", ignoreCase = true) == true
        // The marker header is removed whatever its value, so it never reaches the server.
        val builder = original.newBuilder().removeHeader(HEADER_NO_AUTH)
        if (!noAuth) {
            // Read on every request, so tokens stored by a refresh apply at once. A null or blank
            // token sends the request without Authorization.
            val access = tokenStorage.load().accessToken
            if (!access.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $access")
            }
        }
        return chain.proceed(builder.build())
    }

    companion object {
        const val HEADER_NO_AUTH = "No-Auth"
    }
}
