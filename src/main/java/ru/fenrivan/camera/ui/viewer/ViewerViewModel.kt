/*
 * Drives the viewer side of a live camera view. start() loads the access token and TURN
 * credentials, opens a viewer Signaling connection and launches coroutines that turn signaling
 * states and inbound messages into one ViewerUiState flow. When the target camera is reported
 * online, startSession() builds a single PeerSession, mirrors its state into the UI and publishes
 * its remote video track. When the camera goes offline, that session is disposed and a delayed
 * exit flag is raised. setPttActive() drives push-to-talk on the current session and negotiates it
 * first when needed. The started and stopped flags guard start() and stop(), and stop(), also run
 * from onCleared(), cancels every job and releases the session before the signaling connection.
 */
package ru.fenrivan.camera.ui.viewer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.webrtc.VideoTrack
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.webrtc.PeerSession
import ru.fenrivan.camera.webrtc.RtcEngine
import ru.fenrivan.camera.webrtc.Signaling

/**
 * Управляет просмотром одной камеры: подключается к signaling-серверу, при появлении
 * камеры онлайн устанавливает [PeerSession] и отдаёт входящий
 * [VideoTrack] в UI. Удержание PTT переключает эфир на время касания.
 */
class ViewerViewModel(
    private val app: Application,
    private val targetCameraId: String,
    private val deviceRepository: DeviceRepository,
    private val tokenStorage: TokenStorage,
    private val appPreferences: AppPreferences,
) : AndroidViewModel(app) {

    /**
     * Every change goes through update{} with copy(), so coroutines that touch different fields
     * don't lose each other's writes.
     */
    private val _state = MutableStateFlow(ViewerUiState())
    val state: StateFlow<ViewerUiState> = _state.asStateFlow()

    /**
     * Set inside start() once credentials are available, and null before that and after stop().
     */
    private var signaling: Signaling? = null
    /**
     * At most one PeerSession exists at a time: startSession() returns early while this is set,
     * and PeerOffline and stop() dispose it and null it out.
     */
    private var session: PeerSession? = null
    private var turn: TurnCredentialsDto? = null
    /**
     * started blocks a second start() until stop() resets it. stopped makes stop() do its work
     * once per start, so an onCleared() after an explicit stop() does nothing.
     */
    private var started = false
    private var stopped = false

    /**
     * stop() cancels each of these handles and nulls it. signalingStateJob, inboundJob and
     * qualityPrefsJob are children of startJob, while sessionStateJob and offlineDelayJob run
     * directly in viewModelScope and need their own cancellation.
     */
    private var signalingStateJob: Job? = null
    private var inboundJob: Job? = null
    private var sessionStateJob: Job? = null
    private var offlineDelayJob: Job? = null
    private var qualityPrefsJob: Job? = null
    // Fetches TURN credentials and opens signaling; stop() cancels it with its children.
    private var startJob: Job? = null

    @Volatile
    private var pttHeld: Boolean = false

    /**
     * Runs the whole setup in one coroutine. A missing token or a failed TURN fetch sets
     * fatalError and ends it, with started still true, so starting again requires stop() first.
     */
    fun start() {
        if (started) return
        started = true
        stopped = false
        startJob = viewModelScope.launch {
            val accessToken = tokenStorage.load().accessToken
            // Null and blank tokens are both treated as not logged in, and no network call is
            // made.
            if (accessToken.isNullOrBlank()) {
                _state.update { it.copy(fatalError = "Нет токена авторизации") }
                return@launch
            }

            // runCatching turns any thrown failure into null after logging it, so failure and a
            // null result share the branch below.
            val turn = runCatching { deviceRepository.turnCredentials() }
                .onFailure { ClientLogger.warn(TAG, "TURN fetch failed", it) }
                .getOrNull()
            if (turn == null) {
                // A stop() during the fetch cancels this coroutine: it ends here with no error.
                ensureActive()
                _state.update { it.copy(fatalError = "Не удалось получить TURN credentials") }
                return@launch
            }
            // The field keeps a copy, and the lambdas below use the local turn.
            this@ViewerViewModel.turn = turn

            val sig = Signaling(
                wsBaseUrl = BuildConfig.WS_BASE_URL,
                // The TURN request may have refreshed an expired token.
                accessToken = tokenStorage.load().accessToken ?: accessToken,
                deviceId = null,
                role = Signaling.Role.VIEWER,
            )
            signaling = sig

            // Each emitted quality is handed to sendQualityToCamera. The signaling field is
            // already set at this point, so these sends can happen even before a camera session
            // exists.
            qualityPrefsJob = launch {
                appPreferences.videoQualityChanges().collect { quality ->
                    sendQualityToCamera(quality)
                }
            }

            signalingStateJob = launch {
                // Only statusText changes here, so cameraOnline, the PTT flags and the remote
                // track survive reconnects.
                sig.state.collect { st ->
                    when (st) {
                        Signaling.State.Connecting ->
                            _state.update { it.copy(statusText = "Подключение к серверу…") }
                        Signaling.State.AuthPending ->
                            _state.update { it.copy(statusText = "Авторизация…") }
                        Signaling.State.Disconnected ->
                            _state.update { it.copy(statusText = "Соединение потеряно — переподключение") }
                        Signaling.State.Reconnecting ->
                            _state.update { it.copy(statusText = "Переподключение к серверу…") }
                        is Signaling.State.Authenticated ->
                            _state.update { it.copy(statusText = "Поиск камеры…") }
                        is Signaling.State.Failed ->
                            _state.update { it.copy(statusText = "Ошибка: ${st.reason}") }
                    }
                }
            }

            // Subscribed before connect(): the inbound flow keeps nothing for late collectors, so
            // an auth-ok arriving earlier would be lost and the camera never looked up.
            inboundJob = launch(start = CoroutineStart.UNDISPATCHED) {
                sig.inbound.collect { msg ->
                    when (msg) {
                        is Signaling.Inbound.AuthOk -> {
                            // The online list is requested after every auth-ok, including after a
                            // reconnect, so the camera lookup repeats each time.
                            sig.listOnline()
                        }
                        is Signaling.Inbound.Online -> {
                            // Example: devices = [a, b] with targetCameraId = b sets cameraOnline
                            // and starts a session if none exists. devices = [a] marks the camera
                            // offline but leaves any existing session alone.
                            val online = targetCameraId in msg.devices
                            _state.update { it.copy(cameraOnline = online) }
                            if (online && session == null) startSession(sig, turn)
                            else if (!online) _state.update { it.copy(statusText = "Камера оффлайн") }
                        }
                        is Signaling.Inbound.PeerOnline -> {
                            // Only a peer with both the target id and role "camera" counts. The
                            // pending exit timer is cancelled, so a reconnect within the delay
                            // never raises cameraOfflineDisconnect.
                            if (msg.peerId == targetCameraId && msg.role == "camera") {
                                _state.update { it.copy(cameraOnline = true, cameraOfflineDisconnect = false) }
                                offlineDelayJob?.cancel()
                                offlineDelayJob = null
                                if (session == null) startSession(sig, turn)
                            }
                        }
                        is Signaling.Inbound.PeerOffline -> {
                            // Unlike PeerOnline, the role is not checked here. The state collector
                            // is cancelled before dispose(), so the closing states of the session
                            // don't overwrite the "Камера оффлайн" status.
                            if (msg.peerId == targetCameraId) {
                                _state.update {
                                    it.copy(
                                        cameraOnline = false,
                                        pttTalking = false,
                                        pttNegotiating = false,
                                        statusText = "Камера оффлайн",
                                    )
                                }
                                sessionStateJob?.cancel()
                                sessionStateJob = null
                                session?.dispose()
                                session = null
                                scheduleOfflineExit()
                            }
                        }
                        is Signaling.Inbound.Answer -> {
                            // Answers and ICE from any other sender are dropped, and all of them
                            // are ignored while no session exists.
                            if (msg.from == targetCameraId) session?.handleSignaling(msg)
                        }
                        is Signaling.Inbound.Ice -> {
                            if (msg.from == targetCameraId) session?.handleSignaling(msg)
                        }
                        is Signaling.Inbound.Error -> {
                            // Only "busy" and "offline" get their own text, and any other reason
                            // is shown as it arrived.
                            when (msg.reason) {
                                "busy" -> _state.update { it.copy(statusText = "Камера сейчас используется другим монитором") }
                                "offline" -> _state.update { it.copy(statusText = "Камера оффлайн", cameraOnline = false) }
                                else -> _state.update { it.copy(statusText = "Ошибка: ${msg.reason}") }
                            }
                        }
                        is Signaling.Inbound.SessionExpired -> {
                            (app as FenrivanApplication).container.notifySessionExpired()
                        }
                        else -> {}
                    }
                }
            }
            // Called last, so both collectors are already in place when the connection opens.
            sig.connect()
        }
    }

    /**
     * Does nothing before signaling exists or after stop(). The enum constant's name is sent as
     * the quality string to the target camera.
     */
    private fun sendQualityToCamera(quality: VideoQuality) {
        val sig = signaling ?: return
        val payload = buildJsonObject { put("quality", JsonPrimitive(quality.name)) }
        sig.send("set-quality", to = targetCameraId, payload = payload)
    }

    private fun startSession(sig: Signaling, turn: ru.fenrivan.camera.data.api.dto.TurnCredentialsDto) {
        // Callers check session as well, and this guard keeps a second PeerSession from ever being
        // built for the same camera.
        if (session != null) return
        _state.update { it.copy(statusText = "Подключение к камере…") }
        val sess = PeerSession(
            appContext = app,
            engine = RtcEngine.get(),
            signaling = sig,
            role = Signaling.Role.VIEWER,
            remoteDeviceId = targetCameraId,
            turn = turn,
            onRemoteVideoTrack = { track ->
                _state.update { it.copy(remoteTrack = track) }
            },
        )
        // Assigned before start(), so the Answer and Ice branches can route messages to it as soon
        // as it begins negotiating.
        session = sess
        sess.start()

        // Launched in viewModelScope rather than under startJob, so only PeerOffline, stop() or
        // clearing the ViewModel end it.
        sessionStateJob = viewModelScope.launch {
            sess.state.collect { st ->
                when (st) {
                    PeerSession.State.Connecting ->
                        _state.update { it.copy(statusText = "Подключение к камере…") }
                    PeerSession.State.Connected -> {
                        _state.update { it.copy(statusText = "Подключено") }
                        // Передаём сохранённое в настройках качество, как только у камеры есть сессия.
                        sendQualityToCamera(appPreferences.loadVideoQuality())
                    }
                    PeerSession.State.Reconnecting ->
                        _state.update { it.copy(statusText = "Переподключение…") }
                    is PeerSession.State.Failed ->
                        _state.update {
                            // A failed session also drops both PTT flags, so the UI stops showing
                            // talking or negotiating.
                            it.copy(
                                statusText = "Ошибка: ${st.reason}",
                                pttTalking = false,
                                pttNegotiating = false,
                            )
                        }
                    PeerSession.State.Closed ->
                        _state.update { it.copy(statusText = "Соединение закрыто") }
                    else -> {}
                }
            }
        }
    }

    /** Установить/снять удержание PTT (логика «передаю, пока нажата»). */
    fun setPttActive(active: Boolean) {
        // Recorded first, so a negotiation started earlier sees a release that comes before it
        // completes.
        pttHeld = active
        val sess = session
        // A release works even with no session and always clears both PTT flags.
        if (!active) {
            sess?.setPttTalking(false)
            _state.update { it.copy(pttTalking = false, pttNegotiating = false) }
            return
        }
        if (sess == null) return
        // Fast path: once negotiated, talking is switched directly, and pttTalking shows whether
        // setPttTalking succeeded.
        if (sess.isPttNegotiated()) {
            val ok = sess.setPttTalking(true)
            _state.update { it.copy(pttTalking = ok, pttNegotiating = false) }
            return
        }
        _state.update { it.copy(pttNegotiating = true) }
        // The callback re-checks on the ViewModel scope. If the button was released, or the
        // session was replaced or disposed in the meantime, it only clears pttNegotiating and
        // doesn't start talking.
        val started = sess.startPttNegotiation {
            viewModelScope.launch {
                if (!pttHeld || session !== sess) {
                    _state.update { it.copy(pttNegotiating = false) }
                    return@launch
                }
                val ok = sess.setPttTalking(true)
                _state.update { it.copy(pttTalking = ok, pttNegotiating = false) }
            }
        }
        // When negotiation does not start, the negotiating flag is cleared at once and the attempt
        // is logged.
        if (!started) {
            ClientLogger.warn(TAG, "PTT negotiation could not start")
            _state.update { it.copy(pttNegotiating = false) }
        }
    }

    /**
     * Each call restarts a 3000 ms timer. If PeerOnline doesn't cancel it within those 3 s,
     * cameraOfflineDisconnect becomes true.
     */
    private fun scheduleOfflineExit() {
        offlineDelayJob?.cancel()
        offlineDelayJob = viewModelScope.launch {
            delay(3000)
            _state.update { it.copy(cameraOfflineDisconnect = true) }
        }
    }

    /**
     * Cancelling startJob also cancels its child collectors. The session is disposed before the
     * signaling connection is closed, and started is reset so start() can run again.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        startJob?.cancel(); startJob = null
        signalingStateJob?.cancel(); signalingStateJob = null
        inboundJob?.cancel(); inboundJob = null
        sessionStateJob?.cancel(); sessionStateJob = null
        offlineDelayJob?.cancel(); offlineDelayJob = null
        qualityPrefsJob?.cancel(); qualityPrefsJob = null
        session?.dispose(); session = null
        signaling?.close(); signaling = null
        started = false
        // The state is replaced outright, which drops remoteTrack, fatalError and the camera
        // flags.
        _state.value = ViewerUiState(statusText = "Остановлено")
    }

    override fun onCleared() {
        super.onCleared()
        // Releases jobs, session and signaling when the ViewModel is destroyed, even if stop() was
        // never called.
        stop()
    }

    companion object {
        private const val TAG = "ViewerViewModel"

        /**
         * Captures the camera id and dependencies, and takes the Application from the creation
         * extras when the ViewModel is built.
         */
        fun factory(
            targetCameraId: String,
            deviceRepository: DeviceRepository,
            tokenStorage: TokenStorage,
            appPreferences: AppPreferences,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The cast requires the application class to be FenrivanApplication. Any other
                    // class throws ClassCastException.
                    val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FenrivanApplication
                    ViewerViewModel(
                        app = app,
                        targetCameraId = targetCameraId,
                        deviceRepository = deviceRepository,
                        tokenStorage = tokenStorage,
                        appPreferences = appPreferences,
                    )
                }
            }
    }
}
