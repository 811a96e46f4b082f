/*
 * Downloads a file through the system DownloadManager into an "updates" folder under the app's
 * external files directory. An IO coroutine polls that download's row every 500 ms and reports
 * progress, errors or the finished file through caller callbacks. launchInstaller then hands the
 * file to a package installer through a FileProvider content URI. downloadAndInstall and
 * cancelDownload share pollJob and currentDownloadId. Starting a new download cancels the previous
 * poll but leaves the previous DownloadManager request in place.
 */
package ru.fenrivan.camera.data.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Скачивает APK через `DownloadManager`, рапортует прогресс через polling
 * `query(query)` и открывает системный инсталлятор через FileProvider.
 *
 * Сохранение в `getExternalFilesDir/updates/<fileName>`.
 */
class UpdateManager(private val context: Context) {

    /**
     * The one polling coroutine that is active; each new download replaces it.
     */
    private var pollJob: Job? = null

    /**
     * -1 means no request is tracked, and cancelDownload checks this before removing anything.
     */
    @Volatile
    private var currentDownloadId: Long = -1L

    fun downloadAndInstall(
        url: String,
        fileName: String,
        scope: CoroutineScope,
        onProgress: (Int) -> Unit,
        onError: (String) -> Unit,
        onReady: (File) -> Unit,
    ) {
        val dir = File(context.getExternalFilesDir(null), "updates").apply { mkdirs() }
        val out = File(dir, fileName)
        // A leftover file with the same name is deleted, so the destination starts empty.
        if (out.exists()) out.delete()

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val req = DownloadManager.Request(Uri.parse(url))
            .setDestinationUri(Uri.fromFile(out))
            .setTitle("Обновление Lumora")
            .setDescription("Скачивание новой версии…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        // If enqueue throws, the method reports the error and returns before touching pollJob or
        // currentDownloadId, so any earlier poll keeps running.
        val id = try {
            dm.enqueue(req)
        } catch (e: Exception) {
            onError("Не удалось запустить загрузку: ${e.message}")
            return
        }
        currentDownloadId = id

        pollJob?.cancel()
        pollJob = scope.launch(Dispatchers.IO) {
            // Starting at -1 ensures the first 0% is reported, and after that only changed
            // percentages are sent.
            var lastReported = -1
            while (isActive) {
                val snap = querySnapshot(dm, id)
                // A null snapshot means no row was found, for example after cancelDownload removed
                // the request.
                if (snap == null) {
                    onError("Загрузка прервана")
                    return@launch
                }
                when (snap.status) {
                    DownloadManager.STATUS_PENDING,
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED -> {
                        // For example, 512 of 1024 bytes gives 50. The value is capped at 99 so
                        // that 100 is sent only on success. An unknown total of zero or less
                        // reports 0.
                        val pct = if (snap.total > 0) {
                            ((snap.downloaded * 100L) / snap.total).toInt().coerceIn(0, 99)
                        } else 0
                        if (pct != lastReported) {
                            lastReported = pct
                            onProgress(pct)
                        }
                    }
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        onProgress(100)
                        // The callbacks run on a Dispatchers.IO thread, so callers must switch
                        // threads before touching UI.
                        onReady(out)
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        onError("Ошибка загрузки (код ${snap.reason})")
                        return@launch
                    }
                }
                // Any other status, including 0 from a missing column, only waits and polls again.
                delay(500)
            }
        }
    }

    /** Останавливает polling и удаляет запрос из DownloadManager. */
    fun cancelDownload() {
        pollJob?.cancel()
        pollJob = null
        if (currentDownloadId != -1L) {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // A failure from remove is swallowed, and the id is still cleared.
            runCatching { dm.remove(currentDownloadId) }
            currentDownloadId = -1L
        }
    }

    private data class DownloadSnapshot(
        val status: Int,
        val reason: Int,
        val downloaded: Long,
        val total: Long,
    )

    /** Открывает cursor на конкретного DownloadManager-id и читает 4 нужных поля разом. */
    private fun querySnapshot(dm: DownloadManager, id: Long): DownloadSnapshot? {
        /**
         * Returns null if the query returns no cursor or the cursor has no row.
         */
        val cursor = dm.query(DownloadManager.Query().setFilterById(id)) ?: return null
        cursor.use { c ->
            if (!c.moveToFirst()) return null
            val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON)
            val byteIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            // A missing column falls back to 0 instead of throwing.
            return DownloadSnapshot(
                status = if (statusIdx >= 0) c.getInt(statusIdx) else 0,
                reason = if (reasonIdx >= 0) c.getInt(reasonIdx) else 0,
                downloaded = if (byteIdx >= 0) c.getLong(byteIdx) else 0L,
                total = if (totalIdx >= 0) c.getLong(totalIdx) else 0L,
            )
        }
    }

    fun launchInstaller(file: File) {
        // This must match a FileProvider authority declared for the app. getUriForFile throws if
        // the file lies outside its configured paths.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the receiving app open the content URI. NEW_TASK is needed
            // because context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
