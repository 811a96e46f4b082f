/*
 * Bootstraps the process in a fixed order. A default uncaught-exception handler is installed
 * first, so a crash later in startup is still appended as one JSON line to pending_crashes.jsonl.
 * Then the AppContainer is built, and its api and tokenStorage are handed to ClientLogger.init
 * before RtcEngine.init runs.
 */
package ru.fenrivan.camera

import android.app.Application
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.di.AppContainer
import ru.fenrivan.camera.webrtc.RtcEngine

class FenrivanApplication : Application() {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Ловим краши до всего остального, сохраняя стек напрямую в файл
        installEarlyCrashHandler()
        container = AppContainer(this)
        ClientLogger.init(this, container.api, container.tokenStorage)
        RtcEngine.init(this)
    }

    private fun installEarlyCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val pending = java.io.File(filesDir, "pending_crashes.jsonl")
                val ts      = System.currentTimeMillis()
                // Escaped as the trace below, so a line break or backslash in the message keeps the
                // record one valid JSON line.
                val msgEsc  = "${ex.javaClass.name}: ${ex.message}"
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                // The trace is cut to 60,000 characters before escaping, which keeps a single
                // record bounded.
                val stEsc   = ex.stackTraceToString().take(60_000)
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                pending.appendText(
                    "{\"timestamp\":\"$ts\",\"level\":\"CRASH\",\"tag\":\"EarlyHandler\"," +
                    "\"message\":\"$msgEsc\",\"stacktrace\":\"$stEsc\",\"thread\":\"${thread.name}\"}\n"
                )
            }
            android.util.Log.e("CameraApp", "fatal crash on thread ${thread.name}", ex)
            // A failed file write is swallowed by runCatching, so logging and chaining to the
            // previous handler still happen.
            previous?.uncaughtException(thread, ex)
        }
    }
}
