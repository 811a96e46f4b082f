/*
 * Keeps the screen state for one motion event in a single StateFlow and updates it from coroutines
 * in viewModelScope. Construction starts the fetch at once, and retry repeats it.
 * markFalsePositive replaces the stored event with the one the repository returns. Failures become
 * user-facing text, stored as error after a load or as a one-shot toast after marking.
 */
package ru.fenrivan.camera.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.api.dto.MotionEventDto
import ru.fenrivan.camera.data.repo.EventRepository

/**
 * Loads a single motion event by id and lets the user mark it as a
 * false positive.
 */
class MotionAlertViewModel(
    private val repo: EventRepository,
    private val eventId: String,
) : ViewModel() {

    data class State(
        val loading: Boolean = true,
        val event: MotionEventDto? = null,
        val error: String? = null,
        val marking: Boolean = false,
        /** One-shot UI signal — e.g. "Отмечено как ложное срабатывание". Cleared by consumeToast(). */
        val toast: String? = null,
    )

    /**
     * Every change goes through update, so results from load and markFalsePositive each copy the
     * latest state instead of overwriting each other's fields.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        load()
    }

    /** Re-runs the single-event fetch. */
    fun retry() {
        load()
    }

    /** Re-fetches the event through the repository's auth chain; errors are ignored. */
    suspend fun forceTokenRefresh() {
        // The result is discarded and state is left unchanged.
        runCatching { repo.get(eventId) }
    }

    fun consumeToast() =
        _state.update { it.copy(toast = null) }

    fun markFalsePositive() {
        val cur = _state.value.event ?: return
        // marking is set before the coroutine starts, so a second tap during the request returns
        // here and sends no duplicate.
        if (cur.falsePositive || _state.value.marking) return
        _state.update { it.copy(marking = true) }
        viewModelScope.launch {
            try {
                val updated = repo.markFalsePositive(eventId, true)
                _state.update {
                    it.copy(
                        marking = false,
                        event = updated,
                        toast = "Отмечено как ложное срабатывание",
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown so cancellation, such as when the ViewModel is cleared, propagates
                // instead of appearing as a toast.
                throw ce
            } catch (t: Throwable) {
                _state.update { it.copy(marking = false, toast = humanError(t)) }
            }
        }
    }

    private fun load() {
        // Any previously loaded event stays visible while reloading; only loading and error are
        // reset.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val ev = repo.get(eventId)
                _state.update { it.copy(loading = false, event = ev, error = null) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                _state.update { it.copy(loading = false, error = humanError(t)) }
            }
        }
    }

    /**
     * Checks run top to bottom, so an HttpException with code 503 becomes the server message
     * ending in "(503)".
     */
    private fun humanError(t: Throwable): String = when (t) {
        is ApiException -> t.message
        is IOException -> "Нет сети — проверьте подключение"
        is HttpException -> "Ошибка сервера (${t.code()})"
        else -> "Что-то пошло не так"
    }

    companion object {
        fun factory(repo: EventRepository, eventId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { MotionAlertViewModel(repo, eventId) }
            }
    }
}
