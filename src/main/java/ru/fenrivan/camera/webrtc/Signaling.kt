package ru.fenrivan.camera.webrtc

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import ru.fenrivan.camera.data.logging.ClientLogger

/**
 * Signaling client over a WebSocket relay.
 *
 * Protocol: connect → send `auth` with the access token and role
 * (plus deviceId for cameras) → receive `auth-ok` carrying our
 * server-assigned peerId → route `offer/answer/ice` by peerId.
 *
 * Connection lifecycle:
 *   - Close code 4001 = authentication failed; if the reason mentions an
 *     invalid token, [Inbound.SessionExpired] is emitted. Terminal.
 *   - Close code 4002 = connection replaced → terminal for this client.
 *   - Close code 4003 = device not owned → terminal.
 *   - Any other close / transport error = backoff reconnect within
 *     [RECONNECT_BUDGET_MS] before giving up.
 *
 * The signaling path is appended to [wsBaseUrl]. deviceId is only sent
 * for [Role.CAMERA]; monitors may leave it null.
 */
class Signaling(
    private val wsBaseUrl: String,
    private val accessToken: String,
    private val deviceId: String?,
    private val role: Role,
) {
    enum class Role { CAMERA, VIEWER }

    sealed interface State {
        data object Disconnected : State
        data object Connecting : State
        /** Transport open, waiting for auth-ok with our peerId. */
        data object AuthPending : State
        data class Authenticated(val peerId: String) : State
        data object Reconnecting : State
        /**
         * Reached either when the reconnect budget runs out or after a terminal close code (4001,
         * 4002 or 4003).
         */
        data class Failed(val reason: String) : State
    }

    /** Inbound events worth routing back to the app. */
    sealed interface Inbound {
        data class AuthOk(val peerId: String, val role: String) : Inbound
        data class Online(val devices: List<String>) : Inbound
        data class PeerOnline(val peerId: String, val role: String) : Inbound
        data class PeerOffline(val peerId: String) : Inbound
        data class Offer(val from: String, val payload: JsonElement) : Inbound
        data class Answer(val from: String, val payload: JsonElement) : Inbound
        data class Ice(val from: String, val payload: JsonElement) : Inbound
        /** A peer asked for a specific video quality. */
        data class SetQuality(val from: String, val quality: String) : Inbound
        /** Server pushed settings for a device. */
        data class DeviceSettings(val deviceId: String, val settings: JsonObject) : Inbound
        data class Error(val reason: String, val to: String? = null) : Inbound
        /** Server closed us with 4001 and an invalid-token reason. */
        data object SessionExpired : Inbound
    }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    private val _state = MutableStateFlow<State>(State.Disconnected)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _inbound = MutableSharedFlow<Inbound>(extraBufferCapacity = 64)
    val inbound: SharedFlow<Inbound> = _inbound.asSharedFlow()

    private val client = OkHttpClient.Builder()
        // A missing pong fails the socket, so a relay that goes silent without a close frame is
        // noticed and the loop reconnects.
        .pingInterval(15, TimeUnit.SECONDS)
        // connectTimeout is the handshake timeout. readTimeout MUST be 0 for
        // WebSocket — otherwise the socket is killed after the read timeout elapses
        // (defaults to 10 s in OkHttp), regardless of pings arriving.
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var ws: WebSocket? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    private var closed = false  // only true after explicit close(); never for server-initiated failures

    // Messages produced while we're not Authenticated; flushed on entry to auth-ok.
    private val pendingMessages = mutableListOf<Outbound>()
    private data class Outbound(val frame: JsonObject)

    @Volatile private var myPeerId: String? = null
    val peerId: String? get() = myPeerId

    fun connect() {
        if (closed) return
        // A second connect() while the loop is running is ignored, so only one loop ever owns ws.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch { runReconnectLoop() }
    }

    fun close() {
        closed = true
        reconnectJob?.cancel()
        ws?.close(NORMAL_CLOSURE, "client closing")
        ws = null
        _state.value = State.Disconnected
        // Cancelling the scope is final. After close(), connect() returns early and this instance
        // cannot be restarted.
        scope.cancel()
    }

    /**
     * Send a frame to a peer by server-assigned peerId. Buffered until we're
     * Authenticated if currently disconnected/reconnecting — frames are flushed
     * in FIFO order on reconnect's auth-ok. This keeps WebRTC signaling alive
     * across transient transport blips without losing offer/answer/ice.
     *
     * Returns true if the frame was buffered, otherwise the result of
     * handing it to the socket.
     */
    fun send(type: String, to: String, payload: JsonElement): Boolean {
        val frame = buildJsonObject {
            put("type", JsonPrimitive(type))
            put("to", JsonPrimitive(to))
            put("payload", payload)
        }
        return sendRaw(frame)
    }

    /**
     * Like send, this request is buffered when not yet authenticated and goes out after auth-ok.
     */
    fun listOnline(): Boolean = sendRaw(buildJsonObject { put("type", JsonPrimitive("list-online")) })

    private fun sendRaw(frame: JsonObject): Boolean {
        // This lock is shared with the auth-ok drain in handleIncoming, which keeps buffered and
        // direct frames in FIFO order.
        synchronized(pendingMessages) {
            val w = ws
            val s = _state.value
            // A true return here means only that the frame was queued. The queue has no size limit
            // and is emptied only by a later auth-ok.
            if (s !is State.Authenticated || w == null) {
                pendingMessages.add(Outbound(frame))
                val t = frame["type"]?.jsonPrimitive?.contentOrNull
                Log.d(TAG, "buffered $t (state=$s)")
                return true
            }
            return w.send(json.encodeToString(JsonObject.serializer(), frame))
        }
    }

    // ----------------- internals -----------------

    private suspend fun runReconnectLoop() {
        var attempt = 0
        // The budget runs from the first connect() call, not from the first failure. It restarts
        // only after a successful auth.
        var firstFailureAtMs = System.currentTimeMillis()
        while (scope.isActive && !closed) {
            val elapsed = System.currentTimeMillis() - firstFailureAtMs
            // The budget is only checked at the top of each pass, so an attempt that starts just
            // under 300 s can still wait and connect past it.
            if (elapsed > RECONNECT_BUDGET_MS) {
                ClientLogger.warn(TAG, "Reconnect budget exhausted (${elapsed}ms) — giving up")
                _state.value = State.Failed("connection lost")
                return
            }
            // Backoff only between attempts, not before the first one. After
            // that: 1s, 2s, 4s, 8s, 16s, capped at 30s.
            val waitMs = if (attempt == 0) 0L else run {
                val exp = attempt - 1
                // The shift is clamped at 5 so a long run of attempts cannot overflow. For
                // example, attempt 1 gives 1 s, attempt 6 gives 32 s, which is cut to 30 s, and
                // every later attempt also waits 30 s.
                minOf(30_000L, (1L shl exp.coerceAtMost(5)) * 1000L)
            }
            if (waitMs > 0L) {
                Log.d(TAG, "Reconnect attempt $attempt in ${waitMs}ms")
                _state.value = State.Reconnecting
                delay(waitMs)
            }
            attempt++
            _state.value = State.Connecting
            val result = openOnce()
            // If we got Authenticated during this attempt, reset the attempt
            // counter and the budget so that any subsequent transport failure
            // retries from 0.
            if (result.authed) {
                attempt = 0
                firstFailureAtMs = System.currentTimeMillis()
            }
            when {
                // Terminal server signals — don't reconnect.
                result.terminal -> {
                    ClientLogger.warn(TAG, "Terminal close, stopping reconnect loop: ${result.terminalReason}")
                    return
                }
                // Transport failures and normal closes — keep looping.
            }
        }
    }

    private data class OpenResult(val authed: Boolean, val terminal: Boolean, val terminalReason: String?)

    private suspend fun openOnce(): OpenResult {
        val url = wsBaseUrl.trimEnd('/') + WS_PATH
        val req = Request.Builder().url(url).build()
        val gate = CompletableDeferred<OpenResult>()
        val authedRef = AtomicBoolean(false)
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WS open (code=${response.code})")
                // Clearing the old peerId on every new transport keeps a value from the previous
                // connection from being exposed until this connection's auth-ok arrives.
                myPeerId = null
                _state.value = State.AuthPending
                val auth = buildJsonObject {
                    put("type", JsonPrimitive("auth"))
                    put("token", JsonPrimitive(accessToken))
                    // The role goes on the wire in lowercase, and a blank deviceId is left out
                    // entirely.
                    put("role", JsonPrimitive(if (role == Role.CAMERA) "camera" else "viewer"))
                    if (role == Role.CAMERA && !deviceId.isNullOrBlank()) put("deviceId", JsonPrimitive(deviceId))
                }
                // The auth frame goes straight to the socket rather than through sendRaw, because
                // state is AuthPending here and sendRaw would buffer it behind a login that can
                // never finish.
                webSocket.send(json.encodeToString(JsonObject.serializer(), auth))
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                handleIncoming(text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WS closing code=$code reason=$reason")
                // Answering the server's close frame completes the close handshake, so onClosed
                // fires and completes the gate that openOnce is waiting on.
                webSocket.close(NORMAL_CLOSURE, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WS closed code=$code reason=$reason")
                val (state, terminal, termReason) = when (code) {
                    4001 -> {
                        if (reason.contains("invalid token", ignoreCase = true)) {
                            // SessionExpired is emitted before the state changes, so collectors of
                            // inbound see it no later than they see Failed.
                            _inbound.tryEmit(Inbound.SessionExpired)
                        }
                        // A blank reason becomes "auth failed" in the state, but the raw reason is
                        // what gets passed to the loop's log.
                        Triple(State.Failed(reason.ifBlank { "auth failed" }), true, reason)
                    }
                    4002 -> Triple(State.Failed("replaced"), true, "replaced")
                    4003 -> Triple(State.Failed("device not owned"), true, "device not owned")
                    else -> Triple(State.Disconnected, false, null)
                }
                _state.value = state
                // complete() only takes effect once, so if onFailure has already resolved the
                // gate, this result is ignored.
                gate.complete(OpenResult(authedRef.get(), terminal, termReason))
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ClientLogger.warn(TAG, "WS failure: ${t.message}", t)
                _state.value = State.Disconnected
                gate.complete(OpenResult(authedRef.get(), terminal = false, terminalReason = null))
            }
        }
        ws = client.newWebSocket(req, listener)
        // While the socket lives, watch state for Authenticated.
        val watchJob = scope.launch {
            // The watcher only records that Authenticated was reached during this socket's life.
            // The loop uses that to reset its attempt counter and budget.
            _state.collect { s -> if (s is State.Authenticated) authedRef.set(true) }
        }
        /**
         * The watcher is cancelled in finally, so it stops even when the await itself is cancelled
         * by close().
         */
        val res = try { gate.await() } finally { watchJob.cancel() }
        /**
         * Clearing ws makes sendRaw buffer again until the next auth-ok.
         */
        ws = null
        return res
    }

    private fun handleIncoming(text: String) {
        // Text that does not parse as a JSON object, or that has no string "type", is dropped
        // without any signal.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { return }
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return
        when (type) {
            "auth-ok" -> {
                val pid = obj["peerId"]?.jsonPrimitive?.contentOrNull
                val role = obj["role"]?.jsonPrimitive?.contentOrNull ?: ""
                if (pid != null) {
                    myPeerId = pid
                    // Flip to Authenticated and drain buffered outbound
                    // frames under the state lock so senders cannot slip a
                    // new frame into the queue between those two steps (that
                    // would either lose the frame or deliver it out of order
                    // relative to earlier-buffered ones).
                    synchronized(pendingMessages) {
                        _state.value = State.Authenticated(pid)
                        val drained = pendingMessages.toList()
                        pendingMessages.clear()
                        val w = ws
                        if (w != null) {
                            for (m in drained) w.send(json.encodeToString(JsonObject.serializer(), m.frame))
                        }
                    }
                    // tryEmit never suspends. With no collector the event is dropped, and with
                    // collectors that have fallen 64 events behind it returns false and the event
                    // is lost.
                    _inbound.tryEmit(Inbound.AuthOk(pid, role))
                } else {
                    ClientLogger.warn(TAG, "auth-ok without peerId: $text")
                }
            }
            "online" -> {
                val ids = obj["devices"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
                _inbound.tryEmit(Inbound.Online(ids))
            }
            "peer-online" -> {
                // Falls back to deviceId when peerId is absent. The event is skipped only when
                // both are missing.
                val id = obj["peerId"]?.jsonPrimitive?.contentOrNull
                    ?: obj["deviceId"]?.jsonPrimitive?.contentOrNull
                val role = obj["role"]?.jsonPrimitive?.contentOrNull ?: ""
                if (id != null) _inbound.tryEmit(Inbound.PeerOnline(id, role))
            }
            "peer-offline" -> {
                val id = obj["peerId"]?.jsonPrimitive?.contentOrNull
                    ?: obj["deviceId"]?.jsonPrimitive?.contentOrNull
                if (id != null) _inbound.tryEmit(Inbound.PeerOffline(id))
            }
            "offer" -> _inbound.tryEmit(Inbound.Offer(
                from = obj["from"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                payload = obj["payload"] ?: JsonObject(emptyMap()),
            ))
            "answer" -> _inbound.tryEmit(Inbound.Answer(
                from = obj["from"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                payload = obj["payload"] ?: JsonObject(emptyMap()),
            ))
            "ice" -> _inbound.tryEmit(Inbound.Ice(
                from = obj["from"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                payload = obj["payload"] ?: JsonObject(emptyMap()),
            ))
            "set-quality" -> {
                // A payload that is not an object, or that has no "quality", is ignored.
                val payloadObj = obj["payload"] as? JsonObject
                val q = payloadObj?.get("quality")?.jsonPrimitive?.contentOrNull
                val from = obj["from"]?.jsonPrimitive?.contentOrNull.orEmpty()
                if (q != null) _inbound.tryEmit(Inbound.SetQuality(from = from, quality = q))
            }
            "device_settings" -> {
                val did = obj["deviceId"]?.jsonPrimitive?.contentOrNull
                val settings = obj["settings"] as? JsonObject
                if (did != null && settings != null) {
                    _inbound.tryEmit(Inbound.DeviceSettings(did, settings))
                }
            }
            "error" -> {
                val reason = obj["reason"]?.jsonPrimitive?.contentOrNull ?: ""
                val to = obj["to"]?.jsonPrimitive?.contentOrNull
                _inbound.tryEmit(Inbound.Error(reason, to))
            }
            else -> { /* ignore unknown types */ }
        }
    }

    companion object {
        private const val TAG = "Signaling"
        private const val WS_PATH = "/ws/signaling"
        private const val NORMAL_CLOSURE = 1000
        // Watchdog budget — total time we'll spend trying to reconnect
        // before giving up.
        private const val RECONNECT_BUDGET_MS = 300_000L
    }
}
