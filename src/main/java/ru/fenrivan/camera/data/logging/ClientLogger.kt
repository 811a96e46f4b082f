package ru.fenrivan.camera.data.logging

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.data.api.FenrivanApi
import ru.fenrivan.camera.data.api.dto.LogBatch
import ru.fenrivan.camera.data.api.dto.LogEntry
import ru.fenrivan.camera.data.storage.TokenStorage

/**
 * Lightweight logger that ships records to the backend in batches.
 *
 * Контракт использования:
 *   - [init] один раз; повторные вызовы игнорируются.
 *   - [warn]/[error] — сразу дублируют сообщение в Log.* через [Log.println], и
 *     дополнительно складывают в in-memory buffer.
 *   - [logCrashSync] для UncaughtExceptionHandler — пишет в pending_crashes.jsonl,
 *     после чего вызывается предыдущий handler.
 *   - Каждые 60 секунд background coroutine флашит буфер POST-ом.
 *   - На ошибке отправки логи возвращаются в буфер, retry на следующем цикле.
 *
 * Размер буфера ограничен [MAX_BUFFER]; при переполнении старые логи
 * отбрасываются.
 */
object ClientLogger {

    private const val MAX_BUFFER = 200
    private const val FLUSH_INTERVAL_MS = 60_000L
    private const val PENDING_CRASHES_FILE = "pending_crashes.jsonl"
    private const val STACKTRACE_MAX_CHARS = 60_000

    @Volatile
    private var initialised = false

    private lateinit var appContext: Context
    private lateinit var api: FenrivanApi
    private lateinit var tokenStorage: TokenStorage

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val buffer = mutableListOf<LogEntry>()
    private val bufferLock = Any()
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    // SimpleDateFormat не thread-safe — используем один экземпляр с synchronized.
    private val isoFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private fun nowIso(): String = synchronized(isoFormat) { isoFormat.format(Date()) }

    /**
     * Установить handler, читать pending_crashes, поднять фоновую coroutine.
     * Идемпотентно: повторный вызов no-op.
     */
    fun init(context: Context, api: FenrivanApi, tokenStorage: TokenStorage) {
        // Double-checked init: the fast path skips the lock, and initialised is set last inside
        // it, so a thread that sees true also sees the lateinit fields assigned.
        if (initialised) return
        synchronized(this) {
            if (initialised) return
            this.appContext = context.applicationContext
            this.api = api
            this.tokenStorage = tokenStorage
            this.initialised = true
        }

        // Crashes from the previous run are prepended as older entries, ahead of anything logged
        // since init.
        loadPendingCrashes()
        // If no access token is stored yet, this flush returns and the crashes stay buffered for a
        // later cycle.
        flushNow() // отправить крэши прошлого запуска

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { logCrashSync(thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }

        scope.launch {
            while (isActive) {
                // Delay comes first, so the first periodic flush runs 60 s after init; runCatching
                // keeps the loop alive after a failed flush.
                delay(FLUSH_INTERVAL_MS)
                runCatching { flush() }
            }
        }
    }

    fun warn(tag: String, message: String, t: Throwable? = null) = log("WARN", tag, message, t)
    fun error(tag: String, message: String, t: Throwable? = null) = log("ERROR", tag, message, t)

    /** Форсирует отправку накопленных логов. */
    fun flushNow() {
        if (!initialised) return
        scope.launch { runCatching { flush() } }
    }

    private fun log(level: String, tag: String, message: String, t: Throwable?) {
        // Message plus trace goes only to Logcat; the entry stores them in separate fields.
        val full = if (t != null) "$message\n${t.stackTraceToString()}" else message

        // Дублируем в системный Log, чтобы Logcat тоже видел сообщение
        // на этапе локальной отладки.
        val priority = when (level) {
            "CRASH", "ERROR" -> Log.ERROR
            else -> Log.WARN
        }
        runCatching { Log.println(priority, tag, full) }

        // Before init, records reach Logcat only and are not buffered.
        if (!initialised) return

        val entry = LogEntry(
            timestamp = nowIso(),
            level = level,
            tag = tag,
            message = message,
            stacktrace = t?.stackTraceToString()?.take(STACKTRACE_MAX_CHARS),
            deviceModel = Build.MODEL,
            appVersion = BuildConfig.VERSION_NAME,
        )
        synchronized(bufferLock) {
            buffer.add(entry)
            // Oldest entries are dropped first once the buffer exceeds 200.
            while (buffer.size > MAX_BUFFER) buffer.removeAt(0)
        }
    }

    /**
     * Отправляет накопленный buffer на бэкенд.
     * При ошибке возвращает логи обратно — следующий цикл повторит.
     */
    suspend fun flush() {
        if (!initialised) return
        // Без access-token не пытаемся слать.
        val token = tokenStorage.load().accessToken
        // Without a token the buffer is left untouched, so entries wait for login.
        if (token.isNullOrBlank()) return

        val snapshot: List<LogEntry>
        synchronized(bufferLock) {
            if (buffer.isEmpty()) return
            snapshot = buffer.toList()
            // Clearing before sending lets entries logged during the requests accumulate
            // separately.
            buffer.clear()
        }
        // Шлём чанками по 50.
        val chunks = snapshot.chunked(50)
        val unsent = mutableListOf<LogEntry>()
        for (chunk in chunks) {
            try {
                api.sendLogs(LogBatch(chunk))
            } catch (e: Exception) {
                unsent.addAll(chunk)
            }
        }
        // Возврат непереданных логов в начало буфера (они уже старые).
        if (unsent.isNotEmpty()) {
            synchronized(bufferLock) {
                // Unsent entries go in front of newer ones, so trimming drops them first: 180 new
                // plus 50 unsent gives 230, and the first 30 unsent are removed.
                buffer.addAll(0, unsent)
                while (buffer.size > MAX_BUFFER) buffer.removeAt(0)
            }
        }
    }

    /** Синхронная запись в pending_crashes.jsonl — вызов из UncaughtExceptionHandler. */
    private fun logCrashSync(thread: Thread, throwable: Throwable) {
        if (!initialised) return
        val entry = LogEntry(
            timestamp = nowIso(),
            level = "CRASH",
            tag = "UncaughtException",
            message = "Thread ${thread.name}: ${throwable.javaClass.simpleName}: ${throwable.message ?: ""}",
            stacktrace = throwable.stackTraceToString().take(STACKTRACE_MAX_CHARS),
            deviceModel = Build.MODEL,
            appVersion = BuildConfig.VERSION_NAME,
        )
        val file = File(appContext.filesDir, PENDING_CRASHES_FILE)
        runCatching {
            // One JSON object per line; the newline is what lets loadPendingCrashes split records.
            file.appendText(json.encodeToString(LogEntry.serializer(), entry) + "\n")
        }
    }

    /** Читает pending_crashes.jsonl в buffer, файл удаляется. */
    private fun loadPendingCrashes() {
        val file = File(appContext.filesDir, PENDING_CRASHES_FILE)
        if (!file.exists()) return
        val toQueue = mutableListOf<LogEntry>()
        runCatching {
            file.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    // A corrupt line is skipped without losing the other lines.
                    runCatching { json.decodeFromString(LogEntry.serializer(), line) }
                        .onSuccess { toQueue += it }
                }
            }
        }
        // Удаление ВСЕГДА (даже при корруптном файле).
        runCatching { file.delete() }

        if (toQueue.isNotEmpty()) {
            synchronized(bufferLock) {
                buffer.addAll(0, toQueue)
                while (buffer.size > MAX_BUFFER) buffer.removeAt(0)
            }
        }
    }
}
