/*
 * Declares the cloud HTTP API as suspend Retrofit methods: auth, TURN credentials, devices and
 * their settings, snapshots, motion events and clips, log batches and the version check.
 * ApiClient.build generates the implementation, so every call passes through its token, refresh
 * and error-mapping interceptors, and paths resolve against the base URL. Calls under api/auth/
 * are never refreshed by RefreshAuthenticator. A 401 from one of them reaches the caller as a
 * plain HTTP error rather than a SESSION_EXPIRED ApiException.
 */
package ru.fenrivan.camera.data.api

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import ru.fenrivan.camera.data.api.dto.AuthResponse
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.api.dto.DeviceSettingsResponse
import ru.fenrivan.camera.data.api.dto.EventsListResponse
import ru.fenrivan.camera.data.api.dto.LogAcceptedDto
import ru.fenrivan.camera.data.api.dto.LogBatch
import ru.fenrivan.camera.data.api.dto.LoginRequest
import ru.fenrivan.camera.data.api.dto.LogoutRequest
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.data.api.dto.PatchDeviceSettingsRequest
import ru.fenrivan.camera.data.api.dto.PatchEventRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventResponse
import ru.fenrivan.camera.data.api.dto.RefreshRequest
import ru.fenrivan.camera.data.api.dto.RefreshResponse
import ru.fenrivan.camera.data.api.dto.RegisterRequest
import ru.fenrivan.camera.data.api.dto.SnapshotAck
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.data.api.dto.VersionLatestDto

/**
 * Retrofit-интерфейс для облачного API.
 */
interface FenrivanApi {

    // --- Auth ---

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    /**
     * No No-Auth header is set, so AuthInterceptor still attaches any stored access token to the
     * login call.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * RefreshAuthenticator does not use this method. It posts to the same path through its own
     * client without interceptors.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): RefreshResponse

    /**
     * Declared with a Unit result, so any 2xx counts as success and the body is ignored.
     */
    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest)

    // --- TURN ---

    @GET("api/turn-credentials")
    suspend fun turnCredentials(): TurnCredentialsDto

    // --- Devices ---

    @GET("api/devices")
    suspend fun devices(): List<DeviceDto>

    @POST("api/devices")
    suspend fun createDevice(@Body body: CreateDeviceRequest): DeviceDto

    /**
     * Unit result as well, so only a non-2xx status or an ApiException signals failure.
     */
    @DELETE("api/devices/{id}")
    suspend fun deleteDevice(@Path("id") id: String)

    // --- Settings ---

    @PATCH("api/devices/{id}/settings")
    suspend fun patchDeviceSettings(
        @Path("id") id: String,
        @Body body: PatchDeviceSettingsRequest,
    ): DeviceSettingsResponse

    // --- Snapshot ---

    /**
     * Raw JPEG body, sent directly with Content-Type: image/jpeg.
     */
    @Headers("Content-Type: image/jpeg")
    @POST("api/devices/{id}/snapshot")
    suspend fun uploadSnapshot(@Path("id") deviceId: String, @Body body: RequestBody): SnapshotAck

    // --- Motion Events ---

    @POST("api/devices/{id}/events")
    suspend fun postMotionEvent(
        @Path("id") deviceId: String,
        @Body body: PostMotionEventRequest,
    ): PostMotionEventResponse

    /**
     * Retrofit drops null query values, so events() with defaults requests api/events?limit=50,
     * and deviceId and before are added only when given.
     */
    @GET("api/events")
    suspend fun events(
        @Query("limit") limit: Int = 50,
        @Query("deviceId") deviceId: String? = null,
        @Query("before") before: String? = null,
    ): EventsListResponse

    /**
     * A non-2xx reply whose body parses as ApiErrorBody arrives here as an ApiException with the
     * server's code and message.
     */
    @GET("api/events/{id}")
    suspend fun event(@Path("id") id: String): MotionEventDto

    @PATCH("api/events/{id}")
    suspend fun patchEvent(
        @Path("id") id: String,
        @Body body: PatchEventRequest,
    ): MotionEventDto

    /**
     * Загружает ролик события; тело передаётся как есть.
     */
    @PUT("api/devices/{deviceId}/events/{eventId}/clip")
    suspend fun uploadClip(
        @Path("deviceId") deviceId: String,
        @Path("eventId") eventId: String,
        @Body body: RequestBody,
        @Query("durationMs") durationMs: Long? = null,
    )

    // --- Remote logging ---

    @POST("api/logs")
    suspend fun sendLogs(@Body body: LogBatch): LogAcceptedDto

    // --- Version check ---

    @GET("api/version/latest")
    suspend fun versionLatest(): VersionLatestDto
}
