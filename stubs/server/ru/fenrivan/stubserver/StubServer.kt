/*
 * Stand-in for the app's cloud backend (its interface: ../shared/SERVER.md), which can't be had here.
 * A small in-memory server on this machine: the REST API over the JDK's HttpServer and the signaling
 * WebSocket over Java-WebSocket, both bound to the loopback address only. Every answer is computed
 * from what earlier requests stored; nothing survives a restart.
 *
 * Settings (system properties, the same the app's BuildConfig reads; read per request where noted):
 *   fenrivan.api  REST base URL, its port is the HTTP port (default http://127.0.0.1:18480/)
 *   fenrivan.ws   WebSocket base URL, its port is the WebSocket port (default ws://127.0.0.1:18481/)
 *   fenrivan.server.accessTtlSeconds    access-token lifetime (default 900), per token issued
 *   fenrivan.server.latestVersionCode   version api/version/latest offers (default 34 = the app's own, no update)
 *   fenrivan.server.latestVersionName   its name (default derived from the code)
 *   fenrivan.server.turnTtlSeconds      lifetime of TURN credentials (default 86400)
 *
 * Start (after one build): `mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.fenrivan.stubserver.StubServerKt`,
 * or StubServer.ensureRunning() from tests.
 */
package ru.fenrivan.stubserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors

object StubServer {
    /** The app's own BuildConfig.VERSION_CODE / VERSION_NAME: offering these means "no update". */
    private const val APP_VERSION_CODE = 34
    private const val APP_VERSION_NAME = "0.14.1"

    @Volatile private var running = false

    fun apiBase(): String = System.getProperty("fenrivan.api", "http://127.0.0.1:18480/").let { if (it.endsWith("/")) it else "$it/" }
    fun wsBase(): String = System.getProperty("fenrivan.ws", "ws://127.0.0.1:18481/").let { if (it.endsWith("/")) it else "$it/" }
    internal fun apiHost(): String = URI(apiBase()).host
    private fun port(url: String, default: Int) = URI(url).port.takeIf { it > 0 } ?: default
    fun httpPort(): Int = port(apiBase(), 18480)
    fun wsPort(): Int = port(wsBase(), 18481)

    private fun setting(name: String): String? = System.getProperty("fenrivan.server.$name")?.takeIf { it.isNotBlank() }
    fun accessTtlSeconds(): Long = setting("accessTtlSeconds")?.toLongOrNull() ?: 900L
    fun turnTtlSeconds(): Int = setting("turnTtlSeconds")?.toIntOrNull() ?: 86_400
    fun latestVersionCode(): Int = setting("latestVersionCode")?.toIntOrNull() ?: APP_VERSION_CODE
    fun latestVersionName(): String = setting("latestVersionName")
        ?: if (latestVersionCode() == APP_VERSION_CODE) APP_VERSION_NAME else "0.${latestVersionCode()}.0"

    /**
     * Starts the server once per JVM. Each Robolectric sandbox loads this class anew, so a port that
     * already listens means another sandbox's server is up, and that one is used.
     */
    @Synchronized fun ensureRunning() {
        if (running) return
        if (!listening(httpPort())) start()
        running = true
    }

    private fun listening(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500) }
        true
    } catch (e: Exception) {
        false
    }

    private fun start() {
        val loopback = InetAddress.getLoopbackAddress()
        val hub = SignalingHub(InetSocketAddress(loopback, wsPort()))
        hub.startAndWait()
        val http = HttpServer.create(InetSocketAddress(loopback, httpPort()), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.createContext("/", RestApi(hub))
        http.start()
    }
}

fun main() {
    StubServer.ensureRunning()
    println("Fenrivan stand-in backend: REST ${StubServer.apiBase()}  WebSocket ${StubServer.wsBase()}ws/signaling")
    Thread.currentThread().join()
}
