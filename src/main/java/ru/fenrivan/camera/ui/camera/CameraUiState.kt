package ru.fenrivan.camera.ui.camera

import org.webrtc.VideoTrack

/** Состояние экрана камеры. */
data class CameraUiState(
    val status: String = "Инициализация…",
    val previewTrack: VideoTrack? = null,
    val isFrontCamera: Boolean = false,
    /** Критическая ошибка. */
    val fatalError: String? = null,
    val isStreaming: Boolean = false,
    val permissionsMissing: Boolean = false,
    val isMicMuted: Boolean = false,   // переключатель микрофона
    val isPaused: Boolean = false,     // пауза стрима
    val isFlashOn: Boolean = false,    // фонарик
    val batteryPercent: Int? = null,   // заряд батареи в процентах
    val wifiPercent: Int? = null,      // качество Wi-Fi 0..100
    val streamDuration: String? = null,
    val bitrateLabel: String = "—",    // подпись битрейта
)
