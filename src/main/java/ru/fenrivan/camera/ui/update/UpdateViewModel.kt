/*
 * Runs the in-app update prompt. A background check feeds one StateFlow of UiState that the UI
 * observes, and user actions move that state through download, install or postponement.
 * UpdateChecker supplies the UpdateInfo, while UpdateManager downloads, launches the installer and
 * cancels. Once a download starts, the manager's callbacks set progress, failure or the return to
 * Idle. checkOnLaunch should run first, because startDownload does nothing unless an Available or
 * Failed state holds the info.
 */
package ru.fenrivan.camera.ui.update

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.update.UpdateChecker
import ru.fenrivan.camera.data.update.UpdateInfo
import ru.fenrivan.camera.data.update.UpdateManager

/**
 * Прямой обновлятор.
 *
 * Машина состояний: Idle → Available(info) → Downloading(percent) → Failed/Idle;
 * из Available/Downloading можно уйти в Postponed.
 * При запуске в фоне проверяет наличие обновления; если оно есть — Available.
 */
class UpdateViewModel(
    private val checker: UpdateChecker,
    private val manager: UpdateManager
) : ViewModel() {

    sealed interface UiState {
        data object Idle : UiState
        data class Available(val info: UpdateInfo) : UiState
        data class Downloading(val info: UpdateInfo, val percent: Int) : UiState
        data class Failed(val info: UpdateInfo, val message: String) : UiState
        data object Postponed : UiState
    }

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Вызвать при запуске. Не ждёт ответа — сам переключит state. */
    fun checkOnLaunch() {
        // The check starts only from Idle, so a repeat call after Postponed or during a download
        // does nothing.
        if (_state.value !is UiState.Idle) return
        viewModelScope.launch {
            // A null result means there is no update, and the state stays Idle.
            val info = checker.check() ?: return@launch
            // Только если ещё на Idle
            if (_state.value is UiState.Idle) {
                _state.value = UiState.Available(info)
            }
        }
    }

    fun startDownload() {
        val current = _state.value
        // Failed keeps its info, so a retry after an error reuses the same update without a new
        // check.
        val info = when (current) {
            is UiState.Available -> current.info
            is UiState.Failed -> current.info
            else -> return
        }
        _state.value = UiState.Downloading(info, 0)
        // Progress is applied only while the state is still Downloading, so a late progress
        // callback cannot pull the state back from Postponed, Failed or Idle.
        manager.downloadAndInstall(
            url = info.meta.url,
            fileName = info.fileName,
            scope = viewModelScope,
            onProgress = { pct ->
                val s = _state.value
                if (s is UiState.Downloading) _state.value = s.copy(percent = pct)
            },
            onError = { msg -> _state.value = UiState.Failed(info, msg) },
            onReady = { file ->
                manager.launchInstaller(file)
                // После запуска установщика возвращаемся в Idle
                _state.value = UiState.Idle
            }
        )
    }

    fun postpone() {
        // Postponed is not Idle, so checkOnLaunch will not show the prompt again for this
        // ViewModel.
        manager.cancelDownload()
        _state.value = UiState.Postponed
    }

    fun dismissError() {
        manager.cancelDownload()
        _state.value = UiState.Idle
    }

    override fun onCleared() {
        // The download tied to this ViewModel is cancelled when the ViewModel is destroyed.
        manager.cancelDownload()
        super.onCleared()
    }

    companion object {
        fun factory(api: FenrivanApi, appContext: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Each call builds a fresh checker and manager from the given api and context.
                    // modelClass is ignored, and an UpdateViewModel is always returned.
                    val checker = UpdateChecker(api, appContext)
                    val manager = UpdateManager(appContext)
                    return UpdateViewModel(checker, manager) as T
                }
            }

        /** Форматирует размер файла в мегабайтах. */
        fun formatSize(bytes: Long?): String {
            // A null, zero or negative size yields "?".
            if (bytes == null || bytes <= 0) return "?"
            // Integer division truncates: 5_242_880 bytes gives 5, 1_572_864 gives 1, and anything
            // under 1_048_576 gives 0.
            val mb = bytes / 1024 / 1024
            return "$mb МБ"
        }

        /** Фейковый APK-файл. */
        @Suppress("unused")
        fun makeFakeFile(): File = File("/tmp/fake.apk")
    }
}
