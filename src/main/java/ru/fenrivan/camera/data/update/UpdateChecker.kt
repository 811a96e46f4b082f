package ru.fenrivan.camera.data.update

import android.content.Context
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.data.api.FenrivanApi

/**
 * Сравнивает versionCode последней версии на сервере с текущей сборкой.
 */
class UpdateChecker(
    private val api: FenrivanApi,
    private val context: Context
) {
    /** @return UpdateInfo или null, если обновлений нет или запрос не удался. */
    suspend fun check(): UpdateInfo? {
        // versionCode текущей сборки
        val current = BuildConfig.VERSION_CODE
        // A failed request, including a thrown exception, returns null just as "no update" does.
        val latest = runCatching { api.versionLatest() }.getOrNull() ?: return null
        // Only a strictly greater versionCode counts; an equal one means up to date.
        return if (latest.versionCode > current) UpdateInfo(latest) else null
    }
}
