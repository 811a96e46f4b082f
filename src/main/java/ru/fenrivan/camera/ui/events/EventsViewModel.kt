/*
 * Holds the events screen state in one StateFlow. A load fetches up to 100 motion events from the
 * repository, keeps the unfiltered list in rawEvents, and builds day groups from it for the
 * current filter. Changing the filter only regroups the kept list. refresh starts a new fetch
 * unless a load or refresh is already running. A failure turns into a user-facing message in
 * error, which stays until consumeError clears it.
 */
package ru.fenrivan.camera.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.IOException
import java.util.Calendar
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

class EventsViewModel(private val repo: EventRepository) : ViewModel() {

    /**
     * kind is checked for exact equality against detectedObject, and a null kind (ALL) turns
     * filtering off.
     */
    enum class EventFilter(val label: String, val kind: String?) {
        ALL("Все", null),
        PERSON("Люди", "PERSON"),
        CAR("Машины", "CAR"),
        ANIMAL("Животные", "ANIMAL"),
    }

    data class EventGroup(
        val label: String,
        val events: List<MotionEventDto>,
    )

    data class State(
        val loading: Boolean = false,
        val refreshing: Boolean = false,
        val error: String? = null,
        val groups: List<EventGroup> = emptyList(),
        val filter: EventFilter = EventFilter.ALL,
        /** Все события до применения фильтра — нужны чтобы перефильтровать без перезагрузки. */
        val rawEvents: List<MotionEventDto> = emptyList(),
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init { load(initial = true) }

    fun setFilter(filter: EventFilter) {
        // Picking the filter that is already selected returns the same state, so there is no
        // regrouping and no new emission.
        _state.update { current ->
            if (current.filter == filter) current
            else current.copy(filter = filter, groups = regroup(current.rawEvents, filter))
        }
    }

    fun refresh() {
        // Prevents overlapping fetches. The initial load sets loading, so a refresh requested
        // during it is ignored.
        if (_state.value.refreshing || _state.value.loading) return
        load(initial = false)
    }

    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    private fun load(initial: Boolean) {
        // initial decides whether loading or refreshing is raised. Both paths clear any earlier
        // error.
        _state.update {
            if (initial) it.copy(loading = true, error = null) else it.copy(refreshing = true, error = null)
        }
        viewModelScope.launch {
            try {
                val resp = repo.list(limit = 100)
                // The filter is read inside update, so if the filter changed while the request was
                // pending, the new data is grouped with the newer choice.
                _state.update { current ->
                    current.copy(
                        loading = false,
                        refreshing = false,
                        error = null,
                        rawEvents = resp.events,
                        groups = regroup(resp.events, current.filter),
                    )
                }
            } catch (ce: CancellationException) {
                // Rethrown so that coroutine cancellation, for example when viewModelScope is
                // cleared, is not shown as an error.
                throw ce
            } catch (t: Throwable) {
                _state.update {
                    it.copy(loading = false, refreshing = false, error = humanError(t))
                }
            }
        }
    }

    /**
     * An ApiException is reported by its own message. If that message is null, error stays null
     * and nothing is shown.
     */
    private fun humanError(e: Throwable): String? = when {
        e is ApiException -> e.message
        e is IOException -> "Нет сети — проверьте подключение"
        e is HttpException -> "Ошибка сервера (${e.code()})"
        else -> "Что-то пошло не так"
    }

    /**
     * Группировка по «сегодня / вчера / ранее» в локальном часовом поясе.
     * События с неразборчивым timestamp пропускаются.
     */
    private fun regroup(events: List<MotionEventDto>, filter: EventFilter): List<EventGroup> {
        val filtered = if (filter.kind == null) events
                       else events.filter { it.detectedObject == filter.kind }

        val today = mutableListOf<MotionEventDto>()
        val yesterday = mutableListOf<MotionEventDto>()
        val earlier = mutableListOf<MotionEventDto>()

        for (ev in filtered) {
            // Events whose timestamp fails to parse are left out of every group but stay in
            // rawEvents.
            val ts = parseIsoSafe(ev.timestamp) ?: continue
            when {
                // Timestamps later than today match neither check and fall into the earlier group.
                isToday(ts) -> today += ev
                isYesterday(ts) -> yesterday += ev
                else -> earlier += ev
            }
        }

        // Groups keep the fixed order today, yesterday, earlier, and empty ones are left out, so
        // an empty input gives an empty list. Inside each group, events keep the order of the
        // response.
        return buildList {
            if (today.isNotEmpty()) add(EventGroup("Сегодня", today))
            if (yesterday.isNotEmpty()) add(EventGroup("Вчера", yesterday))
            if (earlier.isNotEmpty()) add(EventGroup("Ранее", earlier))
        }
    }

    private fun isToday(ts: Long): Boolean {
        // Compares year and day of year in the device's default time zone. For example, 23:59 and
        // 00:01 on the next local day land in different groups.
        val now = Calendar.getInstance()
        val that = Calendar.getInstance().apply { timeInMillis = ts }
        return now.get(Calendar.YEAR) == that.get(Calendar.YEAR) &&
               now.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR)
    }

    private fun isYesterday(ts: Long): Boolean {
        // Calendar.add rolls the year, so on January 1 this yields December 31 of the previous
        // year, and the year check still matches.
        val y = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val that = Calendar.getInstance().apply { timeInMillis = ts }
        return y.get(Calendar.YEAR) == that.get(Calendar.YEAR) &&
               y.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        fun factory(repo: EventRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { EventsViewModel(repo) }
        }
    }
}
