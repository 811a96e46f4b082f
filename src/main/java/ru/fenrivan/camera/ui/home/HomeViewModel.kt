/*
 * Backs the home screen's device list and the live online status of its cameras, publishing
 * everything through one HomeUiState flow. Construction starts the first device load at once.
 * start() waits for that load to finish before it opens a viewer signaling socket. Inbound
 * presence messages then edit the set of online device ids. stop() (also run from onCleared)
 * cancels the pending start and the socket jobs and closes the socket. Calling stop() resets
 * started, so a later start() opens a fresh socket.
 */
package ru.fenrivan.camera.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.repo.AuthRepository
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.HomeLayout
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.webrtc.Signaling

class HomeViewModel(
    app: Application,
    private val deviceRepository: DeviceRepository,
    private val authRepository: AuthRepository,
    private val tokenStorage: TokenStorage,
    private val appPreferences: AppPreferences,
) : AndroidViewModel(app) {

    /**
     * Live socket. It stays null before start(), after stop(), or when no access token was stored.
     */
    private var signaling: Signaling? = null
    private var signalingStateJob: Job? = null
    private var inboundJob: Job? = null
    // Waits for the init load and opens signaling; stop() cancels it.
    private var startJob: Job? = null
    /**
     * started blocks a second start() until stop() resets it. stopped makes repeated stop() calls
     * do nothing, and start() clears it again.
     */
    private var started: Boolean = false
    private var stopped: Boolean = false

    /**
     * Seeded from saved preferences, so the first emitted state already carries the user's layout.
     */
    private val _state = MutableStateFlow(
        HomeUiState(layout = appPreferences.loadHomeLayout()),
    )
    val state: StateFlow<HomeUiState> = _state.asStateFlow()
    // The screen's first authenticated request: its 401 may refresh an expired token.
    private val initialLoad: Job

    init {
        ClientLogger.warn(TAG, "HomeViewModel.init — layout=${appPreferences.loadHomeLayout()}")
        // Kept as a Job so start() can join it. Signaling then opens only after this load has
        // finished, whether it succeeded or failed.
        initialLoad = refresh(initial = true)
    }

    /**
     * Открывает WS в роли VIEWER, чтобы получать live-обновления
     * онлайн-статуса устройств.
     *
     * Повторный `start()` ничего не делает.
     */
    fun start() {
        if (started) return
        started = true
        stopped = false
        // If stop() cancels this job while it waits in join(), openSignaling() never runs and no
        // socket is created.
        startJob = viewModelScope.launch { initialLoad.join(); openSignaling() }
    }

    private fun openSignaling() {
        // The token is read only after the initial load, so a token refreshed during that load is
        // the one used here.
        val token = tokenStorage.load().accessToken
        if (token.isNullOrBlank()) {
            ClientLogger.warn(TAG, "start() with no access token — skipping signaling")
            return
        }
        val webSocket = Signaling(
            BuildConfig.WS_BASE_URL,
            token,
            null,
            Signaling.Role.VIEWER,
        )
        signaling = webSocket
        webSocket.connect()
        signalingStateJob = viewModelScope.launch {
            // Состояние собираем, но не используем — Home нужны только
            // presence-сообщения из inbound.
            webSocket.state.collect { }
        }
        inboundJob = viewModelScope.launch {
            // On AuthOk the socket asks for the full online list. The Online reply replaces the
            // whole set and clears onlineSnapshotPending. PeerOnline and PeerOffline then add or
            // remove single ids.
            webSocket.inbound.collect { msg ->
                when (msg) {
                    is Signaling.Inbound.AuthOk -> webSocket.listOnline()
                    is Signaling.Inbound.Online ->
                        _state.update { it.copy(onlineDeviceIds = msg.devices.toSet(), onlineSnapshotPending = false) }
                    is Signaling.Inbound.PeerOnline -> {
                        // Учитываем только камеры.
                        if (msg.role == "camera") {
                            // Set addition ignores an id that is already present, so repeated
                            // PeerOnline messages for one camera leave the set unchanged.
                            _state.update { it.copy(onlineDeviceIds = it.onlineDeviceIds + msg.peerId) }
                        }
                    }
                    is Signaling.Inbound.PeerOffline ->
                        _state.update { it.copy(onlineDeviceIds = it.onlineDeviceIds - msg.peerId) }
                    is Signaling.Inbound.SessionExpired -> {
                        // This cast requires the Application to be FenrivanApplication, which the
                        // factory also assumes.
                        val container = (getApplication<Application>() as FenrivanApplication).container
                        // Session expiry is handed to the app container. This view model itself
                        // changes no state here.
                        container.notifySessionExpired()
                    }
                    else -> {}
                }
            }
        }
    }

    /** Закрывает WS; идемпотентно. */
    fun stop() {
        if (stopped) return
        stopped = true
        // startJob is cancelled before the socket is closed, so a start that is still waiting
        // cannot open a socket after stop() returns.
        startJob?.cancel(); startJob = null
        signalingStateJob?.cancel()
        signalingStateJob = null
        inboundJob?.cancel()
        inboundJob = null
        signaling?.close()
        signaling = null
        started = false
    }

    /**
     * Returns the launched Job so the caller can wait for completion. init uses this to build
     * initialLoad.
     */
    fun refresh(initial: Boolean = false): Job {
        // An initial load sets isLoading and a user refresh sets isRefreshing. Both clear any
        // previous error, and both flags are cleared on success or failure.
        if (initial) _state.update { it.copy(isLoading = true, errorMessage = null) }
        else _state.update { it.copy(isRefreshing = true, errorMessage = null) }
        return viewModelScope.launch {
            try {
                val list = deviceRepository.list()
                ClientLogger.warn(TAG, "refresh ok: ${list.size} devices")
                _state.update {
                    it.copy(
                        devices = list,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                    )
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that a cleared scope ends the coroutine instead of
                // turning into an error message.
                throw ce
            } catch (t: Throwable) {
                // Any other failure clears both loading flags and leaves the existing device list
                // in place.
                ClientLogger.error(TAG, "refresh failed: ${t.javaClass.simpleName}: ${t.message}", t)
                _state.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = humanError(t),
                    )
                }
            }
        }
    }

    fun deleteDevice(deviceId: String) {
        viewModelScope.launch {
            try {
                deviceRepository.delete(deviceId)
                ClientLogger.warn(TAG, "deleted device $deviceId")
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                ClientLogger.error(TAG, "delete failed: ${t.message}", t)
            }
            // Runs after both success and failure, so the list always reloads from the repository
            // after a delete attempt.
            refresh()
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            // loggedOut is set only once authRepository.logout() has returned without throwing.
            _state.update { it.copy(loggedOut = true) }
        }
    }

    /**
     * Clears only the message. The device list and the loading flags are untouched.
     */
    fun consumeError() {
        _state.update { it.copy(errorMessage = null) }
    }

    fun setLayout(layout: HomeLayout) {
        // An unchanged layout skips both the preferences write and the state emission.
        if (_state.value.layout == layout) return
        appPreferences.saveHomeLayout(layout)
        _state.update { it.copy(layout = layout) }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is already being cancelled at this point. stop() also closes the socket
        // and clears the references.
        stop()
    }

    /**
     * ApiException shows its own message. Network I/O failures, Retrofit HTTP errors and any other
     * Throwable each map to a fixed text.
     */
    private fun humanError(t: Throwable): String = when (t) {
        is ApiException -> t.message
        is IOException -> "Нет сети — проверьте подключение и повторите"
        is HttpException -> "Ошибка сервера"
        else -> "Что-то пошло не так"
    }

    companion object {
        private const val TAG = "HomeViewModel"

        fun factory(
            deviceRepository: DeviceRepository,
            authRepository: AuthRepository,
            tokenStorage: TokenStorage,
            appPreferences: AppPreferences,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws ClassCastException if the application is not FenrivanApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FenrivanApplication
                HomeViewModel(
                    app = app,
                    deviceRepository = deviceRepository,
                    authRepository = authRepository,
                    tokenStorage = tokenStorage,
                    appPreferences = appPreferences,
                )
            }
        }
    }
}
