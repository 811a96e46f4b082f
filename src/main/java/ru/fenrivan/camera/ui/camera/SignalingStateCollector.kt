/*
 * Turns signaling server states into status text on the view model; it never changes isStreaming,
 * so the streaming flag is left as it is during signaling trouble.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrivan.camera.webrtc.Signaling

internal class SignalingStateCollector(
        private val viewModel: CameraViewModel,
    ) : FlowCollector<Signaling.State> {
        override suspend fun emit(s: Signaling.State) {
            // The flag is read once, before the when, so the Authenticated branch checks its value
            // as it was when this state arrived.
            val streaming = viewModel._state.value.isStreaming
            when {
                s == Signaling.State.Connecting -> {
                    viewModel._state.update { it.copy(status = "Подключение к серверу…") }
                }
                s == Signaling.State.AuthPending -> {
                    viewModel._state.update { it.copy(status = "Авторизация…") }
                }
                s == Signaling.State.Disconnected -> {
                    viewModel._state.update { it.copy(status = "Соединение потеряно — переподключение") }
                }
                s == Signaling.State.Reconnecting -> {
                    viewModel._state.update { it.copy(status = "Переподключение к серверу…") }
                }
                s is Signaling.State.Authenticated -> {
                    // While streaming, the current status, such as the active-stream text, is kept
                    // instead of being replaced by the waiting text.
                    if (!streaming) {
                        viewModel._state.update { it.copy(status = "Ожидание зрителя") }
                    }
                }
                // Failed and Disconnected replace the status even while a stream is active.
                s is Signaling.State.Failed -> {
                    viewModel._state.update { it.copy(status = "Ошибка: ${s.reason}") }
                }
            }
        }
    }
