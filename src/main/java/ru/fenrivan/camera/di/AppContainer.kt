/*
 * Builds the app's shared services once from a Context. Token storage and preferences come first
 * because the API client, repositories and snapshot image loader are built on them. The API
 * client's callback and notifySessionExpired run the same sequence: emit a session-expired event,
 * then clear the tokens and the stored role.
 */
package ru.fenrivan.camera.di

import ru.fenrivan.camera.BuildConfig

import android.content.Context
import coil.ImageLoader
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.ApiClient
import ru.fenrivan.camera.data.clip.ClipUploader
import ru.fenrivan.camera.data.repo.AuthRepository
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.repo.EventRepository
import ru.fenrivan.camera.data.snapshot.createSnapshotImageLoader
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Hand-rolled DI container.
 */
class AppContainer(context: Context) {

    val tokenStorage: TokenStorage = TokenStorage(context.applicationContext)
    val appPreferences: AppPreferences = AppPreferences(context.applicationContext)

    /**
     * With no replay, only collectors that are already subscribed receive the event. The one-slot
     * buffer lets tryEmit succeed without suspending, and an event is dropped while that slot is
     * still full.
     */
    private val _sessionExpiredEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val sessionExpiredEvents: SharedFlow<Unit> = _sessionExpiredEvents

    val api: FenrivanApi = ApiClient.build(tokenStorage, BuildConfig.API_BASE_URL) {
        _sessionExpiredEvents.tryEmit(Unit)
        // Сессия истекла: чистить токены + роль.
        tokenStorage.clear()
        appPreferences.clearRole()
    }

    val authRepository: AuthRepository = AuthRepository(api, tokenStorage, appPreferences)
    val deviceRepository: DeviceRepository = DeviceRepository(api)
    val eventRepository: EventRepository = EventRepository(api)
    val clipUploader: ClipUploader = ClipUploader(api, context.applicationContext.cacheDir)

    /**
     * Общий ImageLoader для снапшотов.
     */
    val snapshotImageLoader: ImageLoader = createSnapshotImageLoader(context, tokenStorage)

    /**
     * Lets code outside the API client trigger the same expiry handling as the client's callback.
     */
    fun notifySessionExpired() {
        _sessionExpiredEvents.tryEmit(Unit)
        tokenStorage.clear()
        appPreferences.clearRole()
    }
}
