package ru.fenrivan.stubserver

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * The stand-in backend's signaling socket at <ws base>/ws/signaling: auth, presence, relay between the peers of one
 * user, and the server's pushes (motion_alert, device_settings).
 */
internal class SignalingHub(address: InetSocketAddress) : WebSocketServer(address) {

    /** An authenticated socket; a camera's peerId is its deviceId. */
    class Peer(val userId: String, val camera: Boolean, val peerId: String) {
        val role get() = if (camera) "camera" else "viewer"
    }

    private val peers = LinkedHashMap<WebSocket, Peer>() // guarded by itself
    private val started = CountDownLatch(1)
    @Volatile private var startError: Exception? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-ws-auth").apply { isDaemon = true } }

    init {
        isReuseAddr = true
    }

    fun startAndWait() {
        start()
        started.await()
        startError?.let { throw it }
    }

    override fun onStart() = started.countDown()

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { // the server itself failed, e.g. the port is taken
            startError = ex
            started.countDown()
        }
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (!handshake.resourceDescriptor.substringBefore('?').endsWith("/ws/signaling")) {
            close(conn, 1008, "unknown path")
            return
        }
        timer.schedule({ if (conn.isOpen && peer(conn) == null) close(conn, 4001, "auth timeout") }, AUTH_TIMEOUT_S, TimeUnit.SECONDS)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        val type = msg.str("type") ?: return
        val me = peer(conn)
        if (me == null) {
            if (type == "auth") auth(conn, msg) else close(conn, 4001, "not authenticated")
            return
        }
        if (me.camera) Store.touch(me.peerId)
        when (type) {
            "list-online" -> send(conn, buildJsonObject {
                put("type", "online")
                putJsonArray("devices") { others(me.userId, null).filter { it.second.camera }.forEach { add(JsonPrimitive(it.second.peerId)) } }
            })
            "offer", "answer", "ice", "set-quality" -> {
                val to = msg.str("to")
                val target = synchronized(peers) { peers.entries.firstOrNull { it.value.userId == me.userId && it.value.peerId == to }?.key }
                if (target == null) {
                    send(conn, buildJsonObject { put("type", "error"); put("reason", "offline"); put("to", to) })
                } else {
                    send(target, buildJsonObject {
                        put("type", type)
                        put("from", me.peerId)
                        put("payload", msg["payload"] ?: JsonObject(emptyMap()))
                    })
                }
            }
        }
    }

    private fun auth(conn: WebSocket, msg: JsonObject) {
        val user = Store.userForAccess(msg.str("token")) ?: return close(conn, 4001, "invalid token")
        val camera = msg.str("role") == "camera"
        val deviceId = msg.str("deviceId")
        if (camera && (deviceId == null || Store.device(user.id, deviceId) == null)) return close(conn, 4003, "device not owned")
        val me = Peer(user.id, camera, if (camera) deviceId!! else "viewer-" + Store.id())
        // A second socket of one camera replaces the first; the old one leaves without a peer-offline.
        val replaced = synchronized(peers) {
            val old = if (camera) camera(me.peerId) else null
            old?.let { peers.remove(it) }
            peers[conn] = me
            old
        }
        replaced?.let { close(it, 4002, "replaced") }
        send(conn, buildJsonObject { put("type", "auth-ok"); put("peerId", me.peerId); put("role", me.role) })
        if (camera) {
            Store.touch(deviceId)
            presence("peer-online", me, conn)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val me = synchronized(peers) { peers.remove(conn) } ?: return
        if (me.camera) Store.touch(me.peerId)
        presence("peer-offline", me, conn)
    }

    /** A camera's arrival/departure goes to every other socket of its user, a viewer's departure to the cameras. */
    private fun presence(type: String, p: Peer, conn: WebSocket) {
        val frame = buildJsonObject {
            put("type", type)
            put("peerId", p.peerId)
            if (p.camera) put("deviceId", p.peerId)
            put("role", p.role)
        }
        others(p.userId, conn).filter { p.camera || it.second.camera }.forEach { send(it.first, frame) }
    }

    fun pushToViewers(userId: String, frame: JsonObject) =
        others(userId, null).filter { !it.second.camera }.forEach { send(it.first, frame) }

    fun pushToCamera(deviceId: String, frame: JsonObject) = camera(deviceId)?.let { send(it, frame) }

    /** The device was deleted: its camera socket no longer belongs to the user. */
    fun closeCamera(deviceId: String) = camera(deviceId)?.let { close(it, 4003, "device not owned") }

    private fun camera(deviceId: String): WebSocket? =
        synchronized(peers) { peers.entries.firstOrNull { it.value.camera && it.value.peerId == deviceId }?.key }

    private fun others(userId: String, except: WebSocket?): List<Pair<WebSocket, Peer>> =
        synchronized(peers) { peers.filter { it.value.userId == userId && it.key != except }.map { it.key to it.value } }

    private fun peer(conn: WebSocket): Peer? = synchronized(peers) { peers[conn] }

    private fun send(conn: WebSocket, frame: JsonObject) {
        runCatching { conn.send(frame.toString()) }
        flushLater(conn)
    }

    private fun close(conn: WebSocket, code: Int, reason: String) {
        conn.close(code, reason)
        flushLater(conn)
    }

    /**
     * Java-WebSocket's selector thread sets a connection back to read-only interest after flushing it, which can
     * undo a worker's write demand made at the same moment (a reply to the first frame after the handshake then
     * waits until the client sends again). The demand is repeated until the queued frames are out.
     */
    private fun flushLater(conn: WebSocket) {
        timer.schedule({
            if (!conn.isClosed && conn.hasBufferedData()) {
                onWriteDemand(conn)
                flushLater(conn)
            }
        }, FLUSH_CHECK_MS, TimeUnit.MILLISECONDS)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val AUTH_TIMEOUT_S = 10L
        const val FLUSH_CHECK_MS = 20L
    }
}
