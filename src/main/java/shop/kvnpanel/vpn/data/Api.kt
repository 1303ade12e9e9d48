/*
 * Sends JSON requests to a fixed control host through HttpTraffic and ControlPlane, keeping the
 * session cookie and the device gate in SecureStore. call builds the connection, sends the body,
 * parses any JSON reply and raises ApiException on a non-2xx status or an "error" field.
 * mobileAccess and deviceAccess add device fields to the body and cache the gate keys afterwards.
 * subscription fetches a raw server list with device headers and an 8 MiB cap.
 */
package shop.kvnpanel.vpn.data

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * ControlPlane sends requests through the tunnel port only for HTTPS to this host.
 */
const val BASE_URL = "https://service.example"

class Api(private val store: SecureStore, private val context: Context? = null) {
    private fun deviceBody() = JSONObject().put("device_id", store.deviceId())
        .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}").put("os_version", Build.VERSION.RELEASE)

    /**
     * Stores only the six gate keys from a reply as JSON; the write is skipped when the encoded
     * text equals what is already stored, so repeated identical replies cause no store write.
     */
    private fun cacheGate(value: JSONObject) {
        val gate = JSONObject()
        listOf("can_connect", "device_count", "device_limit", "device_admin_exempt", "device_reason", "connection_message")
            .forEach { key -> if (value.has(key)) gate.put(key, value.get(key)) }
        val encoded = gate.toString()
        if (store.read("deviceAccess") != encoded) store.write("deviceAccess", encoded)
    }

    suspend fun mobileAccess(includeSubscriptions: Boolean = true): JSONObject =
        call("/api/mobile/access", deviceBody().put("include_subscriptions", includeSubscriptions)).also(::cacheGate)

    suspend fun deviceAccess(): JSONObject = call("/api/mobile/device", deviceBody()).also(::cacheGate)

    suspend fun call(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
    ): JSONObject = HttpTraffic.run { lease ->
        require(path.startsWith("/api/") || path == "/logout")
        // Captured before sending so the Set-Cookie handling below can tell whether the stored
        // session changed while this request was running.
        val previousCookie = store.read("cookie")
        ControlPlane.request(URL("$BASE_URL$path"), context, { connection ->
            lease.attach(connection)
            connection.connectTimeout = 5_000
            // Mobile access/device checks use a shorter read timeout.
            connection.readTimeout = if (path == "/api/mobile/device" || path == "/api/mobile/access") {
                10_000
            } else {
                15_000
            }
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and is reported as
            // an ApiException.
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "KVN/1.0 Android")
            previousCookie.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Cookie", "cabinet_sess=$it")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
            }
        }) { connection ->
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // Error bodies come from errorStream; a missing stream gives "{}", and unparsable text
            // becomes an empty object, so the error code falls back to "server_error".
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            val result = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            lease.check()
            if (status !in 200..299 || result.has("error")) {
                throw ApiException(status, result.optString("error", "server_error"))
            }
            // Never replace a session selected during logout/re-login with a
            // cookie returned by an in-flight pre-logout request.
            if (store.read("cookie") == previousCookie) {
                connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
                    .forEach { header ->
                        if (header.startsWith("cabinet_sess=")) {
                            // For "cabinet_sess=abc; Path=/" this stores "abc"; a blank value is
                            // ignored and the existing cookie is kept.
                            header.substringAfter('=').substringBefore(';')
                                .takeIf(String::isNotBlank)?.let { store.write("cookie", it) }
                        }
                    }
            }
            result
        }
    }

    suspend fun subscription(url: String): String {
        return HttpTraffic.run { lease ->
            val uri = URL(url)
            // Only https URLs on the control host are fetched; any other scheme or host throws
            // before connecting.
            if (uri.protocol != "https" || uri.host != URL(BASE_URL).host) {
                throw IllegalArgumentException("Недопустимый адрес подписки.")
            }
            ControlPlane.connection(uri, context).also(lease::attach).apply {
                connectTimeout = 5_000
                readTimeout = 15_000
                // Reject redirects.
                instanceFollowRedirects = false
                setRequestProperty("Connection", "close")
                setRequestProperty("User-Agent", "KVN/1.0 (Android ${Build.VERSION.RELEASE})")
                setRequestProperty("x-client", "kvn")
                setRequestProperty("x-hwid", store.deviceId())
                setRequestProperty("x-device-model", "${Build.MANUFACTURER} ${Build.MODEL}")
                setRequestProperty("x-device-os", "Android")
                setRequestProperty("x-ver-os", Build.VERSION.RELEASE)
            }.run {
                // The finally block disconnects whether the body is returned or a status or size
                // error is thrown.
                try {
                    if (responseCode !in 200..299) {
                        throw Exception(
                            if (responseCode == 403) {
                                "Не удалось получить подписку. Проверьте срок и список устройств в кабинете."
                            } else {
                                "Не удалось обновить серверы."
                            },
                        )
                    }
                    val body = inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        // The read limit lets output reach at most 8 MiB plus one byte: at exactly
                        // 8388608 bytes the next read asks for one byte, and if it arrives the
                        // loop exits and the size check below rejects the body.
                        while (output.size() <= 8 * 1024 * 1024) {
                            val read = input.read(buffer, 0, minOf(buffer.size, 8 * 1024 * 1024 + 1 - output.size()))
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                    if (body.size > 8 * 1024 * 1024) {
                        throw IllegalArgumentException("Список серверов слишком большой.")
                    }
                    lease.check()
                    String(body)
                } finally { disconnect() }
            }
        }
    }
}
