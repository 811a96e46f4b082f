/*
 * Translates peer session states into the view model's status text, streaming flag and stream
 * start time, and releases the speaker router when the session fails or closes.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrivan.camera.webrtc.PeerSession

internal class SessionStateCollector(
        private val viewModel: CameraViewModel,
    ) : FlowCollector<PeerSession.State> {
        override suspend fun emit(st: PeerSession.State) {
            // States not matched by any branch leave the view model untouched.
            when {
                st == PeerSession.State.Connected -> {
                    // Only the first Connected sets the start time: Connected at 1000 ms, then
                    // Reconnecting, then Connected at 5000 ms keeps 1000.
                    if (viewModel.streamStartedAtMs == 0L) {
                        viewModel.streamStartedAtMs = System.currentTimeMillis()
                    }
                    viewModel._state.update { it.copy(status = "Стрим активен", isStreaming = true) }
                }
                // Reconnecting and Connecting change only the status and leave isStreaming as it
                // was.
                st == PeerSession.State.Reconnecting -> {
                    viewModel._state.update { it.copy(status = "Переподключение к зрителю…") }
                }
                st == PeerSession.State.Connecting -> {
                    viewModel._state.update { it.copy(status = "Подключение зрителя…") }
                }
                // Failed keeps streamStartedAtMs; only Closed clears it.
                st is PeerSession.State.Failed -> {
                    viewModel.speakerRouter.release()
                    viewModel._state.update { it.copy(status = "Ошибка: ${st.reason}", isStreaming = false) }
                }
                st == PeerSession.State.Closed -> {
                    viewModel.speakerRouter.release()
                    // Resetting to zero lets the next Connected record a fresh start time.
                    viewModel.streamStartedAtMs = 0L
                    viewModel._state.update {
                        it.copy(
                            status = "Ожидание зрителя",
                            isStreaming = false,
                        )
                    }
                }
            }
        }
    }
