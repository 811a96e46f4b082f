package ru.fenrivan.camera.ui.viewer

import org.webrtc.VideoTrack

/**
 * Состояние UI просмотрщика.
 *
 * @property remoteTrack видео-трек удалённой камеры
 * @property cameraOnline true — камера онлайн; false — камера офлайн; null — статус камеры ещё неизвестен
 */
data class ViewerUiState(
    val statusText: String = "Подключение…",
    val remoteTrack: VideoTrack? = null,
    val cameraOnline: Boolean? = null,
    val cameraOfflineDisconnect: Boolean = false,
    val fatalError: String? = null,
    val pttTalking: Boolean = false,
    val pttNegotiating: Boolean = false
)
