/*
 * Uploads recorded mp4 clips in the background and manages the clips they leave behind. Both
 * public methods launch on one IO scope and funnel into uploadWithRetries, which owns the decision
 * to delete or keep each file. retryPendingAndCleanup treats every remaining mp4 in the clips
 * folder as a pending upload, taking its event id from the file name. Clip files are therefore
 * expected to be named after their event id.
 */
package ru.fenrivan.camera.data.clip

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.dto.ApiException
import ru.fenrivan.camera.data.logging.ClientLogger

/**
 * Загрузка клипов (см. FenrivanApi#uploadClip) и управление локальным
 * кэшем mp4. Все публичные методы не блокируют вызывающий поток
 * (CoroutineScope(IO)); до трёх попыток с экспоненциальной задержкой;
 * mp4 удаляется после успешной загрузки, при окончательном отказе сервера
 * или при превышении 25MB-cap; файлы старше 24h удаляются при очистке.
 */
class ClipUploader(
    private val api: FenrivanApi,
    cacheDir: File,
) {
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clipsDir = File(cacheDir, "clips")

    fun enqueue(deviceId: String, eventId: String, file: File, durationMs: Long) {
        scope.launch { uploadWithRetries(deviceId, eventId, file, durationMs) }
    }

    /** Повторно загружает оставшиеся с прошлого запуска mp4, удаляет устаревшие и посторонние файлы. */
    fun retryPendingAndCleanup(deviceId: String) {
        scope.launch {
            // A null listing means the folder is missing or unreadable, and then the pass does
            // nothing.
            val files = clipsDir.listFiles { f -> f.isFile } ?: return@launch
            val cutoff = System.currentTimeMillis() - MAX_AGE_MS
            files.forEach { f ->
                when {
                    // Branch order matters: non-mp4 files are deleted whatever their age, before
                    // the staleness check.
                    f.extension != "mp4" -> runCatching { f.delete() }
                    f.lastModified() < cutoff -> {
                        ClientLogger.warn(TAG, "purging stale clip ${f.name}")
                        runCatching { f.delete() }
                    }
                    else -> {
                        val eventId = f.nameWithoutExtension
                        // Duration is unknown after a restart. Files are uploaded one after
                        // another in this coroutine, including their backoff waits.
                        uploadWithRetries(deviceId, eventId, f, durationMs = null)
                    }
                }
            }
        }
    }

    private suspend fun uploadWithRetries(
        deviceId: String,
        eventId: String,
        file: File,
        durationMs: Long?,
    ) {
        // A missing or empty file is skipped and not deleted.
        if (!file.exists() || file.length() == 0L) return
        if (file.length() > MAX_SIZE_BYTES) {
            ClientLogger.warn(TAG, "clip $eventId is ${file.length()} B > cap, dropping")
            runCatching { file.delete() }
            return
        }
        repeat(MAX_ATTEMPTS) { attempt ->
            try {
                // The body is rebuilt on every attempt so each request reads the file again.
                val body = file.asRequestBody(MP4_MEDIA_TYPE)
                api.uploadClip(deviceId, eventId, body, durationMs)
                // Size is logged before deletion, while the file still exists.
                ClientLogger.warn(TAG, "clip $eventId uploaded (${file.length()} B, attempt ${attempt + 1})")
                runCatching { file.delete() }
                return
            } catch (t: Throwable) {
                val code = when (t) {
                    is ApiException -> t.httpCode
                    is HttpException -> t.code()
                    else -> null
                }
                // For example, 404 drops the clip. 401, 408, 429, 5xx and errors with no HTTP code
                // (code null) go on to another attempt.
                val nonRetryable = code != null && code in 400..499 && code != 401 && code != 408 && code != 429
                if (nonRetryable) {
                    ClientLogger.warn(TAG, "clip $eventId rejected ($code) — dropping", t)
                    runCatching { file.delete() }
                    return
                }
                ClientLogger.warn(TAG, "clip $eventId upload attempt ${attempt + 1} failed: ${t.message}")
                // The waits are 2000 ms after the first failure and 4000 ms after the second.
                // There is no wait after the last attempt.
                if (attempt < MAX_ATTEMPTS - 1) delay(BACKOFF_BASE_MS shl attempt)
            }
        }
        // The file stays on disk for a later retryPendingAndCleanup pass.
        ClientLogger.warn(TAG, "clip $eventId kept for retry on next stream start")
    }

    private companion object {
        val MP4_MEDIA_TYPE = "video/mp4".toMediaType()

        /**
         * The cap is 26,214,400 bytes and is checked once, before any attempt.
         */
        const val MAX_SIZE_BYTES = 25L * 1024L * 1024L   // 25 MB
        const val MAX_AGE_MS     = 24L * 60L * 60L * 1000L
        const val MAX_ATTEMPTS   = 3
        const val BACKOFF_BASE_MS = 2_000L
        const val TAG            = "ClipUploader"
    }
}
