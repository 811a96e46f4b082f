/*
 * Keeps a monitor-role device connected to a signaling WebSocket while motion alerts are enabled
 * and the user is logged in, and turns incoming motion_alert frames into notifications. The
 * companion's sync starts or stops the service from those persisted settings. onCreate sets up
 * channels, enters the foreground and watches the default network, and onStartCommand launches a
 * single reconnect loop. That loop re-checks the settings each pass, runs openOnce until the
 * socket ends, classifies the ending, and then waits out a backoff or a network trigger. The
 * network callback, the loop and the WebSocket listener share currentWs and the conflated
 * reconnectNow channel, so a network change cuts short both an open socket and a pending wait.
 */
package ru.fenrivan.camera.alerts

import ru.fenrivan.camera.BuildConfig

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.Service.START_STICKY
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.MainActivity
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.DeviceRole

/**
 * Foreground service that keeps a signaling WebSocket open and posts motion-alert notifications.
 *
 * # Reconnect model
 * On handshake-reject (close code 4001) one authenticated REST call (`devices.list()`) is made
 * before retrying. Three consecutive rejections stop the loop and `stopSelf()`. On any other
 * failure we use a capped exponential backoff (2s → 4s → 8s → 16s → 32s → 60s); the delay is
 * reset after an authenticated session drops or after a rejection. Network-change callbacks
 * trigger an immediate reconnect attempt instead of waiting out the current backoff slot.
 */
class AlertListenerService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Dispatchers.IO lets the
     * loop call preference, token storage and repository code off the main thread. onDestroy
     * cancels this scope, which ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held so onStartCommand can tell whether a loop is still running; a loop that returned after
     * stopSelf counts as inactive.
     */
    private var loopJob: Job? = null
    /**
     * Set only after registration succeeds, so onDestroy unregisters only a callback the system
     * accepted.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Conflated signal: any number of "now!" pings collapse into one trigger. */
    private val reconnectNow = Channel<Unit>(Channel.CONFLATED)

    /** Currently-open socket, used to hard-close it when the network changes. */
    @Volatile
    private var currentWs: WebSocket? = null

    /**
     * Last observed default network. Repeated `onAvailable(...)` calls for the same
     * network are ignored so they don't force extra reconnects.
     */
    private var lastNetwork: Network? = null

    /**
     * OkHttp pings every 15 s and fails the socket when a pong is missing, so a connection that
     * goes silent (dropped without a close reaching the device) ends and the loop reconnects.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(15L, TimeUnit.SECONDS)
        .connectTimeout(15L, TimeUnit.SECONDS)
        // WebSocket reads never time out.
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * Read from the application object on every access, so the service relies on its application
     * being FenrivanApplication; the cast throws otherwise.
     */
    private val container
        get() = (application as FenrivanApplication).container

    /**
     * Channels are created before the notification is posted so it has a channel on Android 8+.
     * startForeground runs right in onCreate because a service launched through
     * startForegroundService must enter the foreground promptly.
     */
    override fun onCreate() {
        super.onCreate()
        createChannels()
        startForegroundWithType(buildSilentNotification())
        registerNetworkCallback()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The loop is
     * launched only when none is active, so repeated sync calls do not open parallel sockets.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (loopJob?.isActive != true) {
            loopJob = scope.launch { runLoop() }
        }
        return START_STICKY
    }

    /**
     * Network callbacks are stopped first so no new reconnect is triggered, then the open socket
     * is cancelled. Cancelling the scope last interrupts runLoop wherever it is suspended and runs
     * the finally block in openOnce.
     */
    override fun onDestroy() {
        networkCallback?.let { cb ->
            runCatching {
                ContextCompat.getSystemService(this, ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(cb)
            }
        }
        networkCallback = null
        currentWs?.cancel()
        currentWs = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- gating ---------------------------------------------------------------------------

    private fun shouldRun(): Boolean {
        // These are the same three checks as in the companion's sync. runLoop calls this on every
        // pass, so turning alerts off, changing role or logging out stops the service at the next
        // iteration even if sync is never called.
        val prefs = container.appPreferences
        return prefs.loadMotionAlertsEnabled() &&
            prefs.loadRole() == DeviceRole.MONITOR &&
            container.tokenStorage.load().isLoggedIn
    }

    // ---- reconnect loop -------------------------------------------------------------------

    private suspend fun runLoop() {
        // authFailures counts consecutive 4001 rejections and is cleared only by a session that
        // received auth-ok; backoffMs is the length of the next wait.
        var authFailures = 0
        var backoffMs = INITIAL_BACKOFF_MS
        while (kotlinx.coroutines.currentCoroutineContext().isActive) {
            if (!shouldRun()) {
                ClientLogger.warn(TAG, "conditions no longer met — stopping self")
                stopSelf()
                return
            }
            // A logged-in state with a missing or blank access token also stops the service.
            val token = container.tokenStorage.load().accessToken
            if (token.isNullOrBlank()) {
                stopSelf()
                return
            }
            // Suspends for the whole life of one socket.
            val outcome = openOnce(token)
            when (outcome) {
                Outcome.AUTH_REJECTED -> {
                    authFailures += 1
                    // With MAX_AUTH_FAILURES at 3, the first two rejections retry and the third
                    // stops the service.
                    if (authFailures >= MAX_AUTH_FAILURES) {
                        ClientLogger.warn(TAG, "auth rejected ${authFailures} times — giving up")
                        stopSelf()
                        return
                    }
                    // One authenticated request before retrying; its result is ignored.
                    runCatching { container.deviceRepository.list() }
                    backoffMs = INITIAL_BACKOFF_MS
                }
                // The session authenticated, so earlier rejections are forgotten and the next
                // attempt comes after the shortest wait.
                Outcome.DROPPED_AFTER_AUTH -> {
                    authFailures = 0
                    backoffMs = INITIAL_BACKOFF_MS
                }
                Outcome.FAILED -> {
                    // leave backoffMs as-is for next iteration
                }
            }
            // Wait for either `backoffMs` ms or a network-change trigger.
            val triggered = withTimeoutOrNull(backoffMs) { reconnectNow.receive() } != null
            // With repeated FAILED outcomes and no trigger, the waits are 2s, 4s, 8s, 16s and 32s;
            // the next doubling to 64s is capped at 60s, and every later wait is 60s. A trigger
            // resets the next wait to 2s. Because the channel is conflated, a trigger sent while a
            // socket was still open stays buffered, so the wait after that socket ends returns at
            // once.
            backoffMs = if (triggered) INITIAL_BACKOFF_MS else min(backoffMs * 2, MAX_BACKOFF_MS)
        }
    }

    /**
     * One open-and-await cycle. Returns when the socket closes or fails, along with the
     * close-code classification. Uses `suspendCoroutine`-style synchronization via a
     * `CompletableDeferred`.
     */
    private suspend fun openOnce(token: String): Outcome {
        // trimEnd drops trailing slashes from the base URL so that appending WS_PATH yields a
        // single slash.
        val url = BuildConfig.WS_BASE_URL.trimEnd('/') + WS_PATH
        // Whichever listener callback ends the socket first completes this; the isCompleted checks
        // turn later callbacks into no-ops.
        val outcome = kotlinx.coroutines.CompletableDeferred<Outcome>()
        // Written on OkHttp's thread when auth-ok arrives and read when the socket ends, where it
        // decides between DROPPED_AFTER_AUTH and FAILED.
        var authed = java.util.concurrent.atomic.AtomicBoolean(false)

        val listener = object : WebSocketListener() {
            // The first frame on every socket is an auth frame carrying the access token, and it
            // always declares the viewer role.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val auth = buildJsonObject {
                    put("type", JsonPrimitive("auth"))
                    put("token", JsonPrimitive(token))
                    put("role", JsonPrimitive("viewer"))
                }
                webSocket.send(json.encodeToString(JsonObject.serializer(), auth))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Runs on OkHttp's reader thread, not in the loop's coroutine.
                handleMessage(text) { authed.set(true) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close frame completes the closing handshake, so onClosed
                // then delivers the server's code and reason.
                webSocket.close(NORMAL_CLOSURE, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ClientLogger.warn(TAG, "WS closed code=$code reason=$reason")
                // The order of these cases matters. A 4001 whose reason mentions auth timeout is
                // checked first and counts as an ordinary failure, so it neither increments
                // authFailures nor triggers the repository call. For example, 4001 with reason
                // "Auth Timeout" gives FAILED, 4001 with any other reason gives AUTH_REJECTED, and
                // 1000 after auth-ok gives DROPPED_AFTER_AUTH.
                val classified = when {
                    code == 4001 && reason.contains("auth timeout", ignoreCase = true) ->
                        Outcome.FAILED // retried like any other failure
                    code == 4001 -> Outcome.AUTH_REJECTED
                    authed.get() -> Outcome.DROPPED_AFTER_AUTH
                    else -> Outcome.FAILED
                }
                if (!outcome.isCompleted) outcome.complete(classified)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ClientLogger.warn(TAG, "WS failure: ${t.message}")
                if (!outcome.isCompleted) {
                    // Transport errors, missed pongs and the cancel issued on a network change all
                    // arrive here. A socket that had authenticated counts as a dropped session,
                    // which resets the backoff.
                    outcome.complete(if (authed.get()) Outcome.DROPPED_AFTER_AUTH else Outcome.FAILED)
                }
            }
        }

        // newWebSocket connects asynchronously. currentWs is published at once so that a network
        // change during the handshake can cancel the socket.
        val ws = client.newWebSocket(Request.Builder().url(url).build(), listener)
        currentWs = ws
        // The finally block runs both on normal completion and when the coroutine is cancelled
        // while awaiting, so the socket is released in either case.
        return try {
            outcome.await()
        } finally {
            currentWs = null
            ws.cancel()
        }
    }

    private fun handleMessage(text: String, onAuthed: () -> Unit) {
        // Frames that are not a JSON object are dropped silently.
        val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = msg["type"]?.jsonPrimitive?.contentOrNull
        // Only auth-ok and motion_alert are acted on; any other type, or a frame without a type,
        // is ignored. Exceptions thrown while building an alert are caught and logged so they do
        // not escape the listener callback.
        when (type) {
            "auth-ok" -> onAuthed()
            "motion_alert" -> runCatching { showMotionAlert(msg) }.onFailure {
                ClientLogger.warn(TAG, "bad motion_alert: ${it.message}")
            }
            else -> Unit
        }
    }

    /** Posts a heads-up notification for a `motion_alert` frame; tapping it opens [MainActivity]. */
    private fun showMotionAlert(msg: JsonObject) {
        // Frames without an eventId are ignored, because the id keys both the notification and its
        // tap intent.
        val eventId = msg["eventId"]?.jsonPrimitive?.contentOrNull ?: return
        // A missing or blank name falls back to a fixed generic label.
        val deviceName = msg["deviceName"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() }
            ?: "Камера"
        val occurredAt = msg["occurredAt"]?.jsonPrimitive?.contentOrNull
        val detected = msg["detectedObject"]?.jsonPrimitive?.contentOrNull
        // An unknown or absent detectedObject maps to the generic motion label.
        val kindTitle = when (detected) {
            "PERSON" -> "Человек"
            "CAR" -> "Транспорт"
            "ANIMAL" -> "Животное"
            else -> "Движение"
        }

        // When notifications are not permitted, the alert is only logged and is not kept for
        // later.
        if (!canNotify()) {
            ClientLogger.warn(TAG, "motion_alert received but notifications are not permitted")
            return
        }

        // NEW_TASK is needed because the start comes from outside an activity. CLEAR_TOP together
        // with SINGLE_TOP reuses an existing MainActivity and hands it the action and event id
        // instead of stacking another copy.
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN_MOTION_ALERT
            putExtra(EXTRA_EVENT_ID, eventId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Using eventId.hashCode() as the request code gives each event its own PendingIntent, so
        // FLAG_UPDATE_CURRENT on one alert does not overwrite the event id in another alert that
        // is still showing.
        val pi = PendingIntent.getActivity(
            this,
            eventId.hashCode(),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("$kindTitle: $deviceName")
            .setContentText(formatAlertTime(occurredAt))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .build()
        // The same hash serves as the notification id, so a repeated frame for the same event
        // replaces its notification instead of adding a second one.
        NotificationManagerCompat.from(this).notify(eventId.hashCode(), notification)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); below that,
     * posting needs no grant.
     */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns the generic motion text when occurredAt is absent or in a form Instant.parse
     * rejects. Otherwise the instant is shown in the device's zone. A time on today's local date
     * is shown as hours, minutes and seconds; any other day is shown as the day of the month, the
     * Russian month name and hours:minutes, with no year.
     */
    private fun formatAlertTime(iso: String?): String {
        if (iso == null) return "Обнаружено движение"
        val instant = runCatching { java.time.Instant.parse(iso) }.getOrNull()
            ?: return "Обнаружено движение"
        val zone = java.time.ZoneId.systemDefault()
        val today = java.time.LocalDate.now(zone)
        val parsed = java.time.LocalDateTime.ofInstant(instant, zone)
        val timeFormatter = java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss", java.util.Locale("ru"))
        val dateFormatter = java.time.format.DateTimeFormatter.ofPattern("d MMMM, HH:mm", java.util.Locale("ru"))
        return when {
            parsed.toLocalDate() == today ->
                "Обнаружено движение в ${parsed.format(timeFormatter)}"
            else ->
                "Обнаружено движение ${parsed.format(dateFormatter)}"
        }
    }

    // ---- notifications --------------------------------------------------------------------

    private fun buildSilentNotification(): Notification {
        // Tapping the ongoing notification brings the app forward, reusing an existing
        // MainActivity when it is on top.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Minimum priority and a hidden timestamp keep the mandatory foreground notification
        // unobtrusive.
        return NotificationCompat.Builder(this, LISTENER_CHANNEL_ID)
            .setContentTitle("Vigilo следит за камерами")
            .setContentText("Уведомления о движении включены")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)
            .build()
    }

    /**
     * From Android 14 (UPSIDE_DOWN_CAKE), startForeground must be given a foreground service type,
     * and this service declares special use; older versions take the two-argument form.
     */
    private fun startForegroundWithType(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                LISTENER_NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(LISTENER_NOTIF_ID, notification)
        }
    }

    /**
     * Channels require Android 8 (O). Each channel is created only when missing, so an existing
     * one keeps its current settings, including any the user has changed.
     */
    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(LISTENER_CHANNEL_ID) == null) {
            // The listener channel is silent: minimum importance, with no badge, vibration or
            // sound.
            mgr.createNotificationChannel(
                NotificationChannel(
                    LISTENER_CHANNEL_ID,
                    "Слежение за камерами",
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description = "Тихое уведомление фонового подключения к камерам"
                    setShowBadge(false)
                    enableVibration(false)
                    setSound(null, null)
                },
            )
        }
        // High importance lets alerts appear as heads-up notifications; the sound is left at the
        // channel default.
        if (mgr.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Уведомления о движении",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Срабатывания датчика движения камер"
                    enableVibration(true)
                    setShowBadge(true)
                },
            )
        }
    }

    // ---- network change -------------------------------------------------------------------

    private fun registerNetworkCallback() {
        val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Called on a ConnectivityManager thread. The trigger is sent before the socket is
            // cancelled, so when openOnce returns the loop finds the trigger waiting and
            // reconnects without delay.
            override fun onAvailable(network: Network) {
                if (network == lastNetwork) return
                lastNetwork = network
                ClientLogger.warn(TAG, "network changed → forcing reconnect")
                reconnectNow.trySend(Unit)
                currentWs?.cancel()
            }
        }
        // Registering reports the current default network at once; it is recorded first, so that
        // report is not taken for a change.
        lastNetwork = cm.activeNetwork
        // If registration throws, the failure is logged and the service runs without
        // network-change reconnects, relying on pings and backoff instead.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { networkCallback = cb }
            .onFailure { ClientLogger.warn(TAG, "registerDefaultNetworkCallback failed: ${it.message}") }
    }

    /**
     * AUTH_REJECTED counts toward giving up, DROPPED_AFTER_AUTH resets the counter and the
     * backoff, and FAILED keeps the backoff growing.
     */
    private enum class Outcome { AUTH_REJECTED, DROPPED_AFTER_AUTH, FAILED }

    companion object {
        private const val TAG = "AlertListener"
        /**
         * Passed to startForeground, which requires a non-zero id.
         */
        private const val LISTENER_NOTIF_ID = 4243
        private const val LISTENER_CHANNEL_ID = "alert_listener"
        private const val ALERT_CHANNEL_ID = "motion_alerts"

        private const val WS_PATH = "/ws/signaling"
        /**
         * The standard WebSocket normal-closure code, sent when replying to the server's close
         * frame.
         */
        private const val NORMAL_CLOSURE = 1000
        private const val MAX_AUTH_FAILURES = 3

        private const val INITIAL_BACKOFF_MS = 2_000L
        private const val MAX_BACKOFF_MS = 60_000L

        /** Intent action and extra set on the motion-alert tap intent sent to `MainActivity`. */
        const val ACTION_OPEN_MOTION_ALERT = "ru.fenrivan.camera.OPEN_MOTION_ALERT"
        const val EXTRA_EVENT_ID = "motion_alert_event_id"

        /**
         * Starts or stops the service to match the persisted alerts toggle, device role and
         * login state.
         */
        fun sync(context: Context) {
            // Does nothing when the context's application is not FenrivanApplication.
            val app = context.applicationContext as? FenrivanApplication ?: return
            val prefs = app.container.appPreferences
            // These must match shouldRun, or the service would be started only to stop itself on
            // its first pass, or be left stopped when it should run.
            val should = prefs.loadMotionAlertsEnabled() &&
                prefs.loadRole() == DeviceRole.MONITOR &&
                app.container.tokenStorage.load().isLoggedIn
            val intent = Intent(context, AlertListenerService::class.java)
            if (should) {
                // A service started this way must call startForeground soon, which onCreate does.
                // If the service is already running, this only delivers onStartCommand, which does
                // not start a second loop.
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.stopService(intent)
            }
        }

        /**
         * Stops the service regardless of the saved settings; a later sync starts it again if they
         * still allow it.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, AlertListenerService::class.java))
        }
    }
}
