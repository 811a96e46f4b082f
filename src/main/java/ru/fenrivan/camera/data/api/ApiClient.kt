/*
 * Assembles one OkHttp client and one Retrofit proxy for the cloud API. Application interceptors
 * run in order: AuthInterceptor attaches the bearer token, errorMapping turns failed responses
 * into ApiException, and logging sees the exchange. A 401 is first offered to
 * RefreshAuthenticator, which may retry with new tokens, so errorMapping only receives a 401 the
 * refresh could not cure. The shared json instance parses both normal bodies and error bodies.
 */
package ru.fenrivan.camera.data.api

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.data.api.dto.ApiErrorBody
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Строит [FenrivanApi] с auth-интерцептором, refresh-authenticator'ом
 * и маппингом OkHttp ошибок в [ApiException].
 */
object ApiClient {

    /**
     * Unknown fields are skipped, and null properties are left out when encoding, so responses
     * with extra server fields still decode.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    fun build(
        tokenStorage: TokenStorage,
        baseUrl: String = "https://camera-cloud.example/",
        onSessionExpired: () -> Unit = {},
    ): FenrivanApi {
        val authInterceptor = AuthInterceptor(tokenStorage)

        val logging = HttpLoggingInterceptor().apply {
            // Bodies are logged only in debug builds, and the Authorization header is masked
            // either way.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            redactHeader("Authorization")
        }

        val authenticator = RefreshAuthenticator(tokenStorage, baseUrl, json, onSessionExpired)

        val errorMapping = Interceptor { chain ->
            val req = chain.request()
            val resp = chain.proceed(req)
            if (!resp.isSuccessful) {
                when (resp.code) {
                    401 -> {
                        // 401 после Authenticator — сессия реально истекла.
                        // Исключение: auth-эндпоинты отдают 401 как есть.
                        if (!req.url.encodedPath.contains("/api/auth/")) {
                            // Nothing reads this response, so it is closed to free its connection.
                            resp.close()
                            throw ApiException(401, "SESSION_EXPIRED", "Сессия истекла, войдите снова")
                        }
                    }
                    else -> {
                        // peekBody reads at most 16 KiB without consuming the body. If the text
                        // does not parse as ApiErrorBody, the response goes to Retrofit untouched,
                        // so a 500 with an HTML page surfaces as an ordinary HTTP error.
                        val body = resp.peekBody(16 * 1024).string()
                        runCatching { ApiClient.json.decodeFromString(ApiErrorBody.serializer(), body) }
                            .getOrNull()
                            ?.let { resp.close(); throw ApiException(resp.code, it.error.code, it.error.message) }
                    }
                }
            }
            // Reached for successful responses, for 401s on /api/auth/ paths and for errors
            // without a parsable error body.
            resp
        }

        // Timeouts are 15 s to connect and write and 30 s to read.
        val okHttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(errorMapping)
            .addInterceptor(logging)
            .authenticator(authenticator)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        val mediaType = "application/json".toMediaType()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()

        return retrofit.create(FenrivanApi::class.java)
    }
}
