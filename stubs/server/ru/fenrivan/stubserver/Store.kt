/*
 * Keeps users, tokens, devices and events in memory for the signaling hub and REST handlers.
 * Register and login compare SHA-256 hex of the password, and issueTokens stores random URL-safe
 * tokens with an access expiry. userForAccess drops an expired token when it is looked up, and
 * refresh spends the old refresh token before issuing a new pair.
 */
package ru.fenrivan.stubserver

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** In-memory state of the stand-in backend; every member is guarded by the Store lock. */
internal object Store {
    class User(val id: String, val email: String, val passwordHash: String)

    class Device(
        val id: String, val userId: String, val name: String, val model: String?, val createdAt: Instant,
        var lastSeen: Instant? = null, var settings: JsonObject = JsonObject(emptyMap()),
        var snapshot: ByteArray? = null,
    )

    class Event(
        val id: String, val userId: String, val deviceId: String, val cameraName: String,
        val timestamp: String, val at: Instant, val detectedObject: String, val confidence: Float?,
        val duration: Int, val createdAt: Instant,
        var falsePositive: Boolean = false, var clip: ByteArray? = null, var clipDurationMs: Long? = null,
    )

    private class Access(val userId: String, val expiresAt: Instant)

    private val random = SecureRandom()
    private val usersByEmail = HashMap<String, User>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>() // refresh token -> user id
    val devices = LinkedHashMap<String, Device>()
    val events = LinkedHashMap<String, Event>()
    /** Secret the TURN credentials are signed with; a fresh one per server start. */
    val turnSecret: ByteArray = ByteArray(32).also(random::nextBytes)

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    fun id(): String = UUID.randomUUID().toString()

    /** SHA-256 in hex. */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    /** Null when the e-mail is taken. */
    @Synchronized fun register(email: String, password: String): User? {
        if (email in usersByEmail) return null
        return User(id(), email, hash(password.encodeToByteArray())).also { usersByEmail[email] = it }
    }

    @Synchronized fun login(email: String, password: String): User? =
        usersByEmail[email]?.takeIf { it.passwordHash == hash(password.encodeToByteArray()) }

    /** A new access/refresh pair; the access token lives [StubServer.accessTtlSeconds] from now. */
    @Synchronized fun issueTokens(userId: String): Pair<String, String> {
        val access = token()
        val refresh = token()
        accessTokens[access] = Access(userId, now().plusSeconds(StubServer.accessTtlSeconds()))
        refreshTokens[refresh] = userId
        return access to refresh
    }

    @Synchronized fun userForAccess(token: String?): User? {
        val a = accessTokens[token ?: return null] ?: return null
        if (!now().isBefore(a.expiresAt)) {
            accessTokens.remove(token)
            return null
        }
        return usersByEmail.values.firstOrNull { it.id == a.userId }
    }

    /** Rotates: the old refresh token is spent, a new pair is issued. Null for an unknown token. */
    @Synchronized fun refresh(refresh: String): Pair<String, String>? =
        refreshTokens.remove(refresh)?.let { issueTokens(it) }

    @Synchronized fun revoke(refresh: String) {
        refreshTokens.remove(refresh)
    }

    @Synchronized fun device(userId: String, id: String): Device? = devices[id]?.takeIf { it.userId == userId }

    @Synchronized fun touch(deviceId: String?) {
        devices[deviceId]?.lastSeen = now()
    }

    fun deviceJson(d: Device) = buildJsonObject {
        put("id", d.id)
        put("name", d.name)
        d.model?.let { put("model", it) }
        d.lastSeen?.let { put("lastSeen", it.toString()) }
        put("createdAt", d.createdAt.toString())
        put("settings", d.settings)
    }

    fun eventJson(e: Event) = buildJsonObject {
        put("id", e.id)
        put("deviceId", e.deviceId)
        put("cameraName", e.cameraName)
        put("timestamp", e.timestamp)
        put("detectedObject", e.detectedObject)
        e.confidence?.let { put("confidence", it) }
        put("duration", e.duration)
        put("falsePositive", e.falsePositive)
        put("createdAt", e.createdAt.toString())
        put("hasClip", e.clip != null)
        e.clipDurationMs?.let { put("clipDurationMs", it) }
    }
}
