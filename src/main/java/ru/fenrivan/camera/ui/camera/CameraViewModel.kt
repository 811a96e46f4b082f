/*
 * Runs the camera side of a streaming device. start() opens the local camera media once and
 * attaches snapshot, clip and motion-detection sinks to its single video track. In the background
 * it loads server settings, refreshes battery, Wi-Fi and stream duration every 1.5 s, fetches TURN
 * credentials and opens signaling. Incoming offers go through handleIncomingOffer, which keeps at
 * most one usable PeerSession built on the shared local media. Everything the UI shows is written
 * to _state. stop(), also called from onCleared, cancels every job, detaches the sinks before
 * stopping their components, and disposes the session, signaling and media.
 */
package ru.fenrivan.camera.ui.camera

import ru.fenrivan.camera.BuildConfig

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.data.api.dto.settingsBoolean
import ru.fenrivan.camera.data.api.dto.settingsInt
import ru.fenrivan.camera.data.clip.ClipAudioRecorder
import ru.fenrivan.camera.data.clip.ClipRecorder
import ru.fenrivan.camera.data.clip.ClipUploader
import ru.fenrivan.camera.data.clip.MicSourceManager
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.motion.MotionClassifier
import ru.fenrivan.camera.data.motion.MotionDetector
import ru.fenrivan.camera.data.repo.DeviceRepository
import ru.fenrivan.camera.data.snapshot.SnapshotUploader
import ru.fenrivan.camera.data.storage.AppPreferences
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.webrtc.LocalCameraMedia
import ru.fenrivan.camera.webrtc.PeerSession
import ru.fenrivan.camera.webrtc.RtcEngine
import ru.fenrivan.camera.webrtc.Signaling
import ru.fenrivan.camera.webrtc.SpeakerphoneRouter

/**
 * deviceId keys the motion-sensitivity preference, clip uploads, snapshots, motion events and
 * signaling identity.
 */
class CameraViewModel(
    internal val app: Application,
    internal val deviceId: String,
    private val deviceName: String,
    private val deviceRepository: DeviceRepository,
    private val tokenStorage: TokenStorage,
    internal val appPreferences: AppPreferences,
    private val clipUploader: ClipUploader,
) : AndroidViewModel(app) {

    /**
     * Null before start() and after stop(), so calls such as applyServerSettings leave the
     * detector alone then and only save the preference.
     */
    private var motionDetector: MotionDetector? = null
    private var motionClassifier: MotionClassifier? = null
    // Запись клипов; захват запускает [MotionDetector] через triggerCapture.
    private var clipRecorder: ClipRecorder? = null
    // Рекордер звука для клипов. Создаётся в [start], запускается через [applyClipAudioEnabled].
    private var clipAudioRecorder: ClipAudioRecorder? = null
    /**
     * Exists only while clip audio is running. It is set and cleared together with
     * clipAudioStarted.
     */
    private var micSourceManager: MicSourceManager? = null
    // Поднят ли сейчас аудио-захват клипов (делает [applyClipAudioEnabled] идемпотентным).
    private var clipAudioStarted: Boolean = false
    /**
     * Read once at construction. Every LocalCameraMedia and PeerSession created later takes the
     * value current at that moment.
     */
    internal var videoQuality: VideoQuality = appPreferences.loadVideoQuality()
    /**
     * Internal, so the collector helpers that receive this view model can write it. The UI reads
     * only the read-only state.
     */
    internal val _state = MutableStateFlow(CameraUiState())
    val state: StateFlow<CameraUiState> = _state.asStateFlow()

    /**
     * Engaged when a session reports a remote audio track and released in stop().
     */
    internal val speakerRouter = SpeakerphoneRouter(app)

    private var signalingStateJob: Job? = null
    private var signaling: Signaling? = null
    private var localMedia: LocalCameraMedia? = null
    private var turn: TurnCredentialsDto? = null
    private var inboundJob: Job? = null
    internal var session: PeerSession? = null
    internal var sessionStateJob: Job? = null
    private var localMediaFrontJob: Job? = null
    private var telemetryJob: Job? = null
    private var qualityPrefsJob: Job? = null
    // Fetches TURN credentials and opens signaling; stop() cancels it with its children.
    private var startJob: Job? = null
    /**
     * start() sets started and clears stopped, and stop() does the reverse. Each therefore runs
     * once per cycle, and start() after stop() opens fresh media.
     */
    private var started = false
    private var stopped = false

    private var snapshotUploader: SnapshotUploader? = null

    // Момент перехода сессии в Connected; 0 — стрим не идёт.
    internal var streamStartedAtMs: Long = 0L

    /**
     * Returns at once if already started. If the camera cannot be opened, fatalError is set but
     * started stays true, so later start() calls are ignored until stop().
     */
    fun start() {
        if (started) return
        started = true
        stopped = false
        val media = LocalCameraMedia.create(app, RtcEngine.get(), videoQuality)
        if (media == null) {
            _state.update { it.copy(fatalError = "Не удалось открыть камеру") }
            return
        }
        localMedia = media
        _state.update {
            it.copy(
                status = "Подключение к серверу…",
                previewTrack = media.videoTrack,
                isFrontCamera = media.isFrontCamera.value,
            )
        }

        // Снапшоты, клипы и детектор движения подключаются sink'ами к одному видео-треку.
        val u = SnapshotUploader(deviceRepository, deviceId)
        // A failed sink attachment is only logged. The uploader is still started and kept, and the
        // clip recorder and motion detector are handled the same way.
        runCatching {
            media.videoTrack.addSink(u.sink)
        }.onFailure { ClientLogger.warn("CameraViewModel", "Failed to attach snapshot sink", it) }
        u.start()
        snapshotUploader = u

        val audioRecorder = ClipAudioRecorder()
        clipAudioRecorder = audioRecorder
        // The audio recorder must exist first: applyClipAudioEnabled returns early while
        // clipAudioRecorder is null, and ClipRecorder is built with it.
        if (appPreferences.loadClipAudioEnabled()) applyClipAudioEnabled(true)

        // Clips are written under cacheDir/clips, and each finished one is queued for upload with
        // this deviceId, its event id and its duration.
        val recorder = ClipRecorder(
            File(app.cacheDir, "clips"),
            audioRecorder,
        ) { eventId, file, durationMs ->
            clipUploader.enqueue(deviceId, eventId, file, durationMs)
        }
        runCatching {
            media.videoTrack.addSink(recorder.sink)
        }.onFailure { ClientLogger.warn("CameraViewModel", "Failed to attach clip sink", it) }
        recorder.start()
        clipRecorder = recorder

        clipUploader.retryPendingAndCleanup(deviceId)

        val classifier = MotionClassifier(app)
        motionClassifier = classifier
        // onEventCreated reads clipRecorder at call time, so an event arriving after stop() has
        // nulled it triggers no capture.
        val detector = MotionDetector(
            deviceRepository = deviceRepository,
            deviceId = deviceId,
            classifier = classifier,
            onEventCreated = { eventId -> clipRecorder?.triggerCapture(eventId) },
        ).also { it.setSensitivity(appPreferences.loadMotionSensitivity(deviceId)) }
        runCatching {
            media.videoTrack.addSink(detector.sink)
        }.onFailure { ClientLogger.warn("CameraViewModel", "Failed to attach motion sink", it) }
        detector.start()
        motionDetector = detector

        // Серверные настройки подтягиваются в фоне и не блокируют start(); при ошибке или их
        // отсутствии остаются локальные значения.
        viewModelScope.launch {
            // A missing device, null settings and a failed request all leave settings null, which
            // keeps the local values.
            val settings = runCatching { deviceRepository.get(deviceId)?.settings }
                .onFailure { ClientLogger.warn("CameraViewModel", "settings fetch failed — local prefs fallback", it) }
                .getOrNull()
            if (settings != null) applyServerSettings(settings)
            else Log.d("CameraViewModel", "no server settings (offline/old server) — local prefs remain")
        }

        localMediaFrontJob = viewModelScope.launch { collectFrontCamera(media, this@CameraViewModel) }

        // Раз в 1.5 с обновляем battery/wifi/duration.
        telemetryJob = viewModelScope.launch {
            // Runs until telemetryJob is cancelled in stop() or viewModelScope ends.
            while (true) {
                val bat = readBatteryPercent(app)
                val wifi = readWifiPercent(app)
                val current = _state.value
                // Duration shows only while streaming with a recorded start time. Otherwise it is
                // set to null, which clears the previous text.
                val durationText = if (current.isStreaming && streamStartedAtMs > 0L) {
                    formatDuration(System.currentTimeMillis() - streamStartedAtMs)
                } else null
                _state.update {
                    it.copy(
                        batteryPercent = bat,
                        wifiPercent = wifi,
                        streamDuration = durationText,
                    )
                }
                delay(1500)
            }
        }

        // Новое качество из настроек применяется к следующим сессиям и к текущей.
        qualityPrefsJob = viewModelScope.launch {
            appPreferences.videoQualityChanges().collect(VideoQualityCollector(this@CameraViewModel))
        }

        startJob = viewModelScope.launch {
            val auth = tokenStorage.load()
            val token = auth.accessToken
            // A blank or missing token ends the job with a fatal error, and signaling is never
            // opened.
            if (token.isNullOrBlank()) {
                _state.update { it.copy(fatalError = "Нет токена авторизации") }
                return@launch
            }
            val fetchedTurn = runCatching { deviceRepository.turnCredentials() }
                .onFailure { ClientLogger.warn("CameraViewModel", "TURN fetch failed", it) }
                .getOrNull()
            if (fetchedTurn == null) {
                // A stop() during the fetch cancels this coroutine: it ends here with no error.
                ensureActive()
                _state.update { it.copy(fatalError = "Не удалось получить TURN credentials") }
                return@launch
            }
            turn = fetchedTurn

            // The TURN request may have refreshed an expired token.
            val sig = Signaling(BuildConfig.WS_BASE_URL, tokenStorage.load().accessToken ?: token, deviceId, Signaling.Role.CAMERA)
            signaling = sig
            sig.connect()
            // Both collectors are children of startJob, so cancelling startJob also cancels them.
            // stop() additionally cancels them through their own fields.
            signalingStateJob = launch { collectSignalingState(sig, this@CameraViewModel) }

            // Offer создаёт или обновляет сессию, остальное разбирает [InboundCollector].
            inboundJob = launch { collectInbound(sig, this@CameraViewModel, fetchedTurn) }
        }
    }

    /**
     * Three cases. With no usable session, a new one is built. An offer from the current viewer is
     * forwarded to it. An offer from any other viewer is logged and dropped.
     */
    internal fun handleIncomingOffer(
        offer: Signaling.Inbound.Offer,
        sig: Signaling,
        turn: TurnCredentialsDto,
    ) {
        // A session that failed or closed while its viewer stayed online is replaced by the next
        // offer.
        val current = session?.takeUnless {
            it.state.value is PeerSession.State.Failed || it.state.value == PeerSession.State.Closed
        }
        // Without local media (open failed or stopped), the offer is dropped, because sessions
        // reuse this media rather than opening their own.
        val media = localMedia ?: return
        when {
            current == null -> {
                // The old session's state collector is cancelled before that session is disposed.
                // The start time is reset so the duration counts from the new connection.
                sessionStateJob?.cancel()
                session?.dispose()
                streamStartedAtMs = 0L
                val ps = PeerSession(
                    appContext = app,
                    engine = RtcEngine.get(),
                    signaling = sig,
                    role = Signaling.Role.CAMERA,
                    remoteDeviceId = offer.from,
                    turn = turn,
                    onRemoteAudioTrack = { speakerRouter.engage() },
                    sharedLocalMedia = media,
                    videoQuality = videoQuality,
                )
                session = ps
                // The session is started before it receives the offer. Its state collector is
                // launched last and stored, so the next replacement can cancel it.
                ps.start()
                ps.handleSignaling(offer)
                sessionStateJob = viewModelScope.launch { collectSessionState(ps, this@CameraViewModel) }
            }
            offer.from == current.remoteDeviceId ->
                // Повторный Offer того же viewer'а отдаём текущей сессии.
                current.handleSignaling(offer)
            else ->
                // Уже есть сессия с другим viewer'ом — Offer игнорируется.
                ClientLogger.warn(
                    "CameraViewModel",
                    "Ignoring offer from ${offer.from}; already paired with ${current.remoteDeviceId}",
                )
        }
    }

    fun switchCamera() {
        // No-op when no media is open.
        localMedia?.switchCamera()
    }

    /**
     * Применяет серверные настройки: чувствительность детектора движения (1..10) и
     * вкл/выкл записи звука в клипах. Значения сохраняются в [AppPreferences].
     */
    internal fun applyServerSettings(settings: JsonObject) {
        settings.settingsInt("motionSensitivity")?.let { v ->
            val level = v.coerceIn(1, 10)
            // Saved before being applied, so the level is used on the next start() even while no
            // detector exists.
            appPreferences.saveMotionSensitivity(deviceId, level)
            motionDetector?.setSensitivity(level)
        }
        settings.settingsBoolean("clipAudioEnabled")?.let { v ->
            appPreferences.saveClipAudioEnabled(v)
            applyClipAudioEnabled(v)
        }
    }

    /**
     * Включает/выключает аудио-захват для клипов. Рекордер одноразовый: после выключения
     * повторное включение подействует только при следующем старте стрима.
     */
    private fun applyClipAudioEnabled(enabled: Boolean) {
        // Null before start() and after stop(); the call then does nothing, although
        // applyServerSettings has already saved the preference.
        val recorder = clipAudioRecorder ?: return
        if (enabled) {
            if (clipAudioStarted) return
            if (recorder.isDisabled) {
                ClientLogger.warn(
                    "CameraViewModel",
                    "clip audio re-enable requested after live OFF — recorder is single-use, takes effect on next stream start",
                )
                return
            }
            // The recorder starts before the mic source that feeds it. The current UI mute state
            // is then copied in, so a mic muted earlier stays muted in clips.
            recorder.start()
            val manager = MicSourceManager(app, recorder)
            manager.start()
            micSourceManager = manager
            recorder.setMuted(_state.value.isMicMuted)
            clipAudioStarted = true
            ClientLogger.warn("CameraViewModel", "clip audio tract STARTED (settings)")
        } else {
            if (!clipAudioStarted) return
            // The mic source is stopped before the recorder it feeds. Once stopped, the recorder
            // reports isDisabled and cannot be restarted in this cycle.
            micSourceManager?.stop()
            micSourceManager = null
            recorder.stop()
            clipAudioStarted = false
            ClientLogger.warn("CameraViewModel", "clip audio tract STOPPED (settings) — clips continue video-only")
        }
    }

    /** Переключает микрофон. Muted = WebRTC-трек отключён, viewer не получает аудио. */
    fun toggleMic() {
        // Without an audio track the mute state does not change.
        val audio = localMedia?.audioTrack ?: return
        val nextMuted = !_state.value.isMicMuted
        // If disabling the track fails, this is only logged. The clip recorder is still muted and
        // isMicMuted still flips.
        runCatching { audio.setEnabled(!nextMuted) }
            .onFailure { Log.w("CameraViewModel", "Failed to toggle mic", it) }
        // Звук клипов мьютится отдельно от WebRTC-трека.
        clipAudioRecorder?.setMuted(nextMuted)
        _state.update { it.copy(isMicMuted = nextMuted) }
    }

    /**
     * Включает/выключает фонарик задней камеры. На фронтальной камере ничего не делает;
     * isFlashOn меняется только при успешном [setTorch].
     */
    fun toggleFlash() {
        val current = _state.value
        // isFlashOn stays unchanged on the front camera.
        if (current.isFrontCamera) return // фронт — без фонарика
        val next = !current.isFlashOn
        runCatching { setTorch(next) }
            .onSuccess { _state.update { it.copy(isFlashOn = next) } }
            .onFailure { Log.w("CameraViewModel", "Torch toggle failed", it) }
    }

    @Throws(CameraAccessException::class)
    internal fun setTorch(enable: Boolean) {
        // Uses the first back-facing camera that reports a flash. With no camera service or no
        // such camera it returns normally, so toggleFlash still records the new isFlashOn.
        val cm = app.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        val backCameraId = cm.cameraIdList.firstOrNull { id ->
            val chars = cm.getCameraCharacteristics(id)
            chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK &&
                chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } ?: return
        // A CameraAccessException propagates to the runCatching in toggleFlash, which then leaves
        // isFlashOn unchanged.
        cm.setTorchMode(backCameraId, enable)
    }

    /**
     * Заглушка паузы: только переключает флаг isPaused в состоянии.
     *
     * @return всегда true.
     */
    fun togglePauseStub(): Boolean {
        // Only flips isPaused; streaming, sinks and the session are untouched.
        _state.update { it.copy(isPaused = !it.isPaused) }
        return true
    }

    private fun readBatteryPercent(ctx: Context): Int? {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        // Any value outside 0..100 is reported as null.
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return if (pct in 0..100) pct else null
    }

    private fun readWifiPercent(ctx: Context): Int? {
        // Любая ошибка чтения — просто null.
        return runCatching {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return@runCatching null
            @Suppress("DEPRECATION")
            val info = wm.connectionInfo ?: return@runCatching null
            // networkId -1 means the device is not associated with a network, so no percentage is
            // shown.
            if (info.networkId == -1) return@runCatching null
            val rssi = info.rssi
            // Maps RSSI onto 100 levels, giving 0..99.
            WifiManager.calculateSignalLevel(rssi, 100)
        }.getOrNull()
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so h=1, m=2 and s=5, producing "01:02:05". Hours do not
     * wrap, so 100 h or more prints three digits.
     */
    private fun formatDuration(ms: Long): String {
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /** Перечитывает PERMISSIONS-gate. */
    fun recheckPermissions() {
        val required = buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is required only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Every listed permission must be granted; a single missing one sets permissionsMissing.
        val granted = required.all {
            ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED
        }
        _state.update { it.copy(permissionsMissing = !granted) }
    }

    fun stop() {
        if (stopped) return
        stopped = true
        // Jobs are cancelled first, so no collector creates a session or writes state while the
        // components below are torn down.
        startJob?.cancel()
        startJob = null
        signalingStateJob?.cancel()
        signalingStateJob = null
        inboundJob?.cancel()
        inboundJob = null
        sessionStateJob?.cancel()
        sessionStateJob = null
        localMediaFrontJob?.cancel()
        localMediaFrontJob = null
        qualityPrefsJob?.cancel()
        qualityPrefsJob = null
        telemetryJob?.cancel()
        telemetryJob = null
        // Each sink is detached before its component stops, with detach errors ignored. This
        // ordering stops frames reaching a stopped consumer.
        snapshotUploader?.also { uploader ->
            runCatching { localMedia?.videoTrack?.removeSink(uploader.sink) }
            uploader.stop()
        }
        snapshotUploader = null
        motionDetector?.also { detector ->
            runCatching { localMedia?.videoTrack?.removeSink(detector.sink) }
            detector.stop()
        }
        motionDetector = null
        motionClassifier?.close()
        motionClassifier = null
        clipRecorder?.also { rec ->
            runCatching { localMedia?.videoTrack?.removeSink(rec.sink) }
            rec.stop()
        }
        clipRecorder = null
        // Гасим audio-захват до остановки рекордера.
        micSourceManager?.stop()
        micSourceManager = null
        clipAudioStarted = false
        clipAudioRecorder?.stop()
        clipAudioRecorder = null

        speakerRouter.release()
        // The session is disposed first because it holds signaling and the shared local media,
        // which are released after it.
        session?.dispose()
        session = null
        signaling?.close()
        signaling = null
        localMedia?.dispose()
        localMedia = null
        started = false
        // Replaces the whole state, clearing the preview track, errors, telemetry and toggles, not
        // just the status.
        _state.value = CameraUiState(status = "Остановлено")
    }

    override fun onCleared() {
        super.onCleared()
        // Guarded by the stopped flag, so an earlier explicit stop() makes this call a no-op.
        stop()
    }

    companion object {
        /**
         * The Application comes from the creation extras and is cast to FenrivanApplication, so
         * any other Application type throws ClassCastException. deviceName is passed through to
         * the constructor.
         */
        fun factory(
            deviceId: String,
            deviceName: String,
            deviceRepository: DeviceRepository,
            tokenStorage: TokenStorage,
            appPreferences: AppPreferences,
            clipUploader: ClipUploader,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                CameraViewModel(
                    app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FenrivanApplication,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    deviceRepository = deviceRepository,
                    tokenStorage = tokenStorage,
                    appPreferences = appPreferences,
                    clipUploader = clipUploader,
                )
            }
        }
    }
}
