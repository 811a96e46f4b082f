/*
 * Serves each HTTP request by matching its method and its path, with the base URL's own path
 * removed, against the route table, where every {name} in a pattern becomes a capture group handed
 * to the handler as Call.params. On routes marked auth, the Bearer token is resolved through
 * Store.userForAccess or the request fails with 401. Handlers read and change the shared Store
 * under synchronized(Store), and some also act through SignalingHub. An HttpError becomes a JSON
 * error object with its own status, and any other Exception becomes a 500 INTERNAL error.
 */
package ru.fenrivan.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The stand-in backend's REST routes of SERVER.md, plus the snapshot, clip and APK downloads. */
internal class RestApi(private val hub: SignalingHub) : HttpHandler {

    private class HttpError(val status: Int, val code: String, message: String) : Exception(message)

    private class Reply(val status: Int, val type: String?, val bytes: ByteArray)

    private class Call(val params: List<String>, val query: Map<String, String>, val body: ByteArray, val user: Store.User?) {
        val uid: String get() = user!!.id
        val json: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
                .getOrElse { throw HttpError(400, "BAD_REQUEST", "Тело запроса не JSON-объект") }
        }
        fun str(key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun need(key: String): String = str(key)?.takeIf { it.isNotBlank() }
            ?: throw HttpError(400, "VALIDATION_ERROR", "Не заполнено поле $key")
    }

    private class Route(val method: String, pattern: String, val auth: Boolean, val handle: (Call) -> Reply) {
        val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    private val routes = listOf(
        Route("POST", "api/auth/register", false, ::register),
        Route("POST", "api/auth/login", false, ::login),
        Route("POST", "api/auth/refresh", false, ::refresh),
        Route("POST", "api/auth/logout", false) { c -> Store.revoke(c.need("refresh")); noContent() },
        Route("GET", "api/version/latest", false) { json(versionJson()) },
        Route("GET", "downloads/fenrivan-{code}.apk", false, ::apk),
        Route("GET", "api/turn-credentials", true, ::turn),
        Route("GET", "api/devices", true) { c ->
            json(synchronized(Store) { JsonArray(Store.devices.values.filter { it.userId == c.uid }.map(Store::deviceJson)) })
        },
        Route("POST", "api/devices", true, ::createDevice),
        Route("DELETE", "api/devices/{id}", true, ::deleteDevice),
        Route("PATCH", "api/devices/{id}/settings", true, ::patchSettings),
        Route("POST", "api/devices/{id}/snapshot", true, ::postSnapshot),
        Route("GET", "api/devices/{id}/snapshot", true) { c ->
            val jpeg = device(c).snapshot ?: throw HttpError(404, "SNAPSHOT_NOT_FOUND", "Снимка ещё нет")
            Reply(200, "image/jpeg", jpeg)
        },
        Route("POST", "api/devices/{id}/events", true, ::postEvent),
        Route("PUT", "api/devices/{id}/events/{eventId}/clip", true, ::putClip),
        Route("GET", "api/events", true, ::listEvents),
        Route("GET", "api/events/{id}", true) { c -> json(Store.eventJson(event(c))) },
        Route("PATCH", "api/events/{id}", true, ::patchEvent),
        Route("GET", "api/events/{id}/clip", true) { c ->
            val mp4 = event(c).clip ?: throw HttpError(404, "CLIP_NOT_FOUND", "Ролика нет")
            Reply(200, "video/mp4", mp4)
        },
        Route("POST", "api/logs", true, ::postLogs),
    )

    override fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (e: HttpError) {
            json(buildJsonObject { putJsonObject("error") { put("code", e.code); put("message", e.message) } }, e.status)
        } catch (e: Exception) {
            json(buildJsonObject { putJsonObject("error") { put("code", "INTERNAL"); put("message", e.toString()) } }, 500)
        }
        try {
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            if (reply.bytes.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
                ex.responseBody.use { it.write(reply.bytes) }
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        // Routes are relative to the base URL's own path, as the app's Retrofit paths are.
        val path = ex.requestURI.path.removePrefix(URI(StubServer.apiBase()).path)
        val (route, match) = routes.firstNotNullOfOrNull { r ->
            r.regex.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it }
        } ?: throw HttpError(404, "NOT_FOUND", "Нет такого адреса: ${ex.requestMethod} $path")
        val user = if (route.auth) {
            Store.userForAccess(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                ?: throw HttpError(401, "UNAUTHORIZED", "Токен недействителен или истёк")
        } else null
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = ex.requestBody.use { it.readBytes() }
        return route.handle(Call(match.groupValues.drop(1), query, body, user))
    }

    private fun json(body: JsonElement, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", body.toString().encodeToByteArray())

    private fun noContent() = Reply(204, null, ByteArray(0))

    private fun device(c: Call): Store.Device =
        Store.device(c.uid, c.params[0]) ?: throw HttpError(404, "DEVICE_NOT_FOUND", "Устройство не найдено")

    private fun event(c: Call): Store.Event = synchronized(Store) { Store.events[c.params[0]] }
        ?.takeIf { it.userId == c.uid } ?: throw HttpError(404, "EVENT_NOT_FOUND", "Событие не найдено")

    // --- Auth ---

    private fun authJson(user: Store.User) = Store.issueTokens(user.id).let { (access, refresh) ->
        buildJsonObject {
            putJsonObject("user") { put("id", user.id); put("email", user.email) }
            put("access", access)
            put("refresh", refresh)
        }
    }

    private fun register(c: Call): Reply {
        val user = Store.register(c.need("email").trim().lowercase(), c.need("password"))
            ?: throw HttpError(409, "EMAIL_TAKEN", "Этот e-mail уже зарегистрирован")
        return json(authJson(user), 201)
    }

    private fun login(c: Call): Reply {
        val user = Store.login(c.need("email").trim().lowercase(), c.need("password"))
            ?: throw HttpError(401, "INVALID_CREDENTIALS", "Неверный e-mail или пароль")
        return json(authJson(user))
    }

    private fun refresh(c: Call): Reply {
        val (access, refresh) = Store.refresh(c.need("refresh"))
            ?: throw HttpError(401, "INVALID_REFRESH", "Сессия недействительна")
        return json(buildJsonObject { put("access", access); put("refresh", refresh) })
    }

    // --- TURN: the usual time-limited scheme, "<expiry>:<user id>" signed with the server's secret ---

    private fun turn(c: Call): Reply {
        val ttl = StubServer.turnTtlSeconds()
        val username = "${Instant.now().epochSecond + ttl}:${c.uid}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(Store.turnSecret, "HmacSHA1")) }
        val host = StubServer.apiHost()
        return json(buildJsonObject {
            put("username", username)
            put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.encodeToByteArray())))
            put("ttl", ttl)
            putJsonArray("urls") { add(JsonPrimitive("turn:$host:3478?transport=udp")); add(JsonPrimitive("turn:$host:3478?transport=tcp")) }
        })
    }

    // --- Devices ---

    private fun createDevice(c: Call): Reply {
        val d = Store.Device(Store.id(), c.uid, c.need("name"), c.str("model"), Store.now())
        synchronized(Store) { Store.devices[d.id] = d }
        return json(Store.deviceJson(d), 201)
    }

    private fun deleteDevice(c: Call): Reply {
        val d = device(c)
        synchronized(Store) {
            Store.devices.remove(d.id)
            Store.events.values.removeIf { it.deviceId == d.id }
        }
        hub.closeCamera(d.id)
        return noContent()
    }

    /** Merges the partial settings (a null value drops the key) and pushes the result to the camera. */
    private fun patchSettings(c: Call): Reply {
        val d = device(c)
        val patch = c.json["settings"] as? JsonObject
            ?: throw HttpError(400, "VALIDATION_ERROR", "Не заполнено поле settings")
        val merged = synchronized(Store) {
            JsonObject((d.settings + patch).filterValues { it != JsonNull }).also { d.settings = it }
        }
        hub.pushToCamera(d.id, buildJsonObject {
            put("type", "device_settings")
            put("deviceId", d.id)
            put("settings", merged)
        })
        return json(buildJsonObject { put("settings", merged) })
    }

    private fun postSnapshot(c: Call): Reply {
        val d = device(c)
        synchronized(Store) {
            d.snapshot = c.body
            d.lastSeen = Store.now()
        }
        return json(buildJsonObject { put("deviceId", d.id); put("size", c.body.size); put("receivedAt", d.lastSeen.toString()) })
    }

    // --- Motion events ---

    private fun postEvent(c: Call): Reply {
        val d = device(c)
        val timestamp = c.need("timestamp")
        val now = Store.now()
        val e = Store.Event(
            id = Store.id(), userId = c.uid, deviceId = d.id, cameraName = d.name, timestamp = timestamp,
            at = runCatching { Instant.parse(timestamp) }.getOrDefault(now), detectedObject = c.need("detectedObject"),
            confidence = (c.json["confidence"] as? JsonPrimitive)?.floatOrNull,
            duration = (c.json["duration"] as? JsonPrimitive)?.intOrNull ?: 1, createdAt = now,
        )
        synchronized(Store) {
            Store.events[e.id] = e
            d.lastSeen = now
        }
        hub.pushToViewers(c.uid, buildJsonObject {
            put("type", "motion_alert")
            put("eventId", e.id)
            put("deviceName", d.name)
            put("occurredAt", e.at.toString())
            put("detectedObject", e.detectedObject)
        })
        return json(buildJsonObject { put("id", e.id); put("createdAt", now.toString()) }, 201)
    }

    /** Newest first; before is an ISO instant, only events that happened earlier are listed. */
    private fun listEvents(c: Call): Reply {
        val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val deviceId = c.query["deviceId"]?.takeIf { it.isNotEmpty() }
        val before = c.query["before"]?.takeIf { it.isNotEmpty() }?.let {
            runCatching { Instant.parse(it) }.getOrElse { throw HttpError(400, "VALIDATION_ERROR", "before не ISO-время") }
        }
        val found = synchronized(Store) {
            Store.events.values.filter {
                it.userId == c.uid && (deviceId == null || it.deviceId == deviceId) && (before == null || it.at < before)
            }.sortedWith(compareByDescending<Store.Event> { it.at }.thenByDescending { it.createdAt })
                .map(Store::eventJson)
        }
        return json(buildJsonObject {
            put("events", JsonArray(found.take(limit)))
            put("hasMore", found.size > limit)
        })
    }

    private fun patchEvent(c: Call): Reply {
        val e = event(c)
        val value = (c.json["falsePositive"] as? JsonPrimitive)?.booleanOrNull
            ?: throw HttpError(400, "VALIDATION_ERROR", "Не заполнено поле falsePositive")
        synchronized(Store) { e.falsePositive = value }
        return json(Store.eventJson(e))
    }

    private fun putClip(c: Call): Reply {
        val d = device(c)
        val e = synchronized(Store) { Store.events[c.params[1]] }?.takeIf { it.deviceId == d.id }
            ?: throw HttpError(404, "EVENT_NOT_FOUND", "Событие не найдено")
        synchronized(Store) {
            e.clip = c.body
            e.clipDurationMs = c.query["durationMs"]?.toLongOrNull()
        }
        return noContent()
    }

    // --- Logs ---

    private fun postLogs(c: Call): Reply {
        val entries = c.json["entries"] as? JsonArray
            ?: throw HttpError(400, "VALIDATION_ERROR", "Не заполнено поле entries")
        return json(buildJsonObject { put("accepted", entries.size) })
    }

    // --- Version and its APK ---

    /** Stand-in APK bytes of a version: fixed per version code, so size and sha256 match the download. */
    private fun apkBytes(code: Int): ByteArray = Random(code).nextBytes(64 * 1024)

    private fun versionJson(): JsonObject {
        val code = StubServer.latestVersionCode()
        val bytes = apkBytes(code)
        return buildJsonObject {
            put("versionCode", code)
            put("versionName", StubServer.latestVersionName())
            put("url", "${StubServer.apiBase()}downloads/fenrivan-$code.apk")
            put("size", bytes.size)
            put("sha256", Store.hash(bytes))
            put("changelog", "Версия ${StubServer.latestVersionName()}")
        }
    }

    private fun apk(c: Call): Reply {
        val code = c.params[0].toIntOrNull() ?: throw HttpError(404, "NOT_FOUND", "Нет такого файла")
        return Reply(200, "application/vnd.android.package-archive", apkBytes(code))
    }
}
