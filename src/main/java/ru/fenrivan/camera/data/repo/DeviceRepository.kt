package ru.fenrivan.camera.data.repo

import kotlinx.serialization.json.JsonObject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.dto.CreateDeviceRequest
import ru.fenrivan.camera.data.api.dto.DeviceDto
import ru.fenrivan.camera.data.api.dto.PatchDeviceSettingsRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventRequest
import ru.fenrivan.camera.data.api.dto.PostMotionEventResponse
import ru.fenrivan.camera.data.api.dto.SnapshotAck
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto

/**
 * Устройства пользователя: список, поиск одного по id, PATCH настроек, создание/удаление. Своего
 * кэша нет.
 */
class DeviceRepository(private val api: FenrivanApi) {

    /**
     * Every call goes to the server. Lookup by id also downloads the full list each time.
     */
    suspend fun list(): List<DeviceDto> = api.devices()

    /** Найти устройство по id в свежем списке; null, если в списке его нет. */
    suspend fun get(id: String): DeviceDto? = api.devices().firstOrNull { it.id == id }

    /** Частичное обновление [settings]; возвращает объект настроек из ответа сервера. */
    suspend fun patchSettings(id: String, settings: JsonObject): JsonObject =
        api.patchDeviceSettings(id, PatchDeviceSettingsRequest(settings)).settings

    /**
     * Nothing is cached, so callers holding an earlier list must fetch it again to see the new
     * device.
     */
    suspend fun create(request: CreateDeviceRequest): DeviceDto = api.createDevice(request)

    suspend fun delete(id: String) {
        // The response body is ignored, and server errors reach the caller.
        api.deleteDevice(id)
    }

    /** TURN-учётки для WebRTC-сессии. */
    suspend fun turnCredentials(): TurnCredentialsDto = api.turnCredentials()

    /**
     * The device id goes in the path, separately from the request body.
     */
    suspend fun postMotionEvent(deviceId: String, request: PostMotionEventRequest): PostMotionEventResponse =
        api.postMotionEvent(deviceId, request)

    /** Загрузка снимка устройства; байты — сырой JPEG. */
    suspend fun uploadSnapshot(deviceId: String, jpeg: ByteArray): SnapshotAck =
        api.uploadSnapshot(deviceId, jpeg.toRequestBody("image/jpeg".toMediaTypeOrNull()))
}
