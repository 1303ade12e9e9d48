// Stand-in for the service's backend (control host, cabinet, updates, IP echo, TV code host, probe targets):
// one HTTPS server on 127.0.0.1:443 answering by Host, state kept in memory. Host code for tests and the start.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer private constructor(keystore: File) {
    class Account(val id: Long, val email: String, var password: String, var paidUntil: OffsetDateTime?, var admin: Boolean) {
        val subToken = token()
        val devices = mutableListOf<Device>()
        val orders = mutableListOf<Order>()
        val usedPromos = mutableSetOf<String>()
        var meterSession = ""
        var reported = 0L
        val kind get() = if (paidUntil?.isAfter(OffsetDateTime.now()) == true) "paid" else "free"
    }
    class Device(val id: Long, val deviceId: String, val name: String, val os: String) { var revoked = false }
    class Order(val id: Long, val account: Account, val tariff: String, val amount: Int, val days: Int) {
        var status = "pending"
        val created = now()
    }
    /** A Telegram or TV sign-in waiting for approval; [code] is blank for Telegram. */
    class Pending(val token: String, val challenge: String, val code: String, val expiresAt: Long) {
        var account: Account? = null
        var status = "pending"
    }
    private class Fail(val status: Int, val code: String) : Exception(code)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val emailCodes = HashMap<String, Pair<String, Long>>()
    private val logins = LinkedHashMap<String, Pending>()
    private val orders = HashMap<Long, Order>()
    private var nextId = 1000L
    private val listeners = List(8) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }

    /** Loopback TCP ports the catalog's servers point at (each accepts and closes connections). */
    val nodePorts: List<Int> = listeners.map { it.localPort }
    val catalog = Catalog(nodePorts)
    val apk = Apk(keystore)

    // Settings a test may change.
    @Volatile var dailyLimitBytes = 1L shl 30
    @Volatile var deviceLimit = 3
    @Volatile var codeTtlSeconds = 600L
    @Volatile var catalogRevision = "1"
    @Volatile var releaseAvailable = true
    val promos = mutableMapOf("KVN7" to 7)
    val tariffs = listOf(Triple("month", 199, 30), Triple("quarter", 499, 90), Triple("year", 1490, 365))
    val announcements = mutableListOf(
        JSONObject().put("id", "welcome").put("revision", "1").put("title", "Добро пожаловать в КВН")
            .put("body", "Серверы выбираются автоматически. Нажмите на баннер, чтобы прочитать подробнее."),
    )

    private val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        executor = Executors.newCachedThreadPool { Thread(it, "stand-in-https").apply { isDaemon = true } }
        createContext("/") { exchange -> exchange.use { serve(it) } }
    }

    init {
        listeners.forEach { socket ->
            Thread({ while (!socket.isClosed) runCatching { socket.accept().close() } }, "stand-in-node").apply { isDaemon = true }.start()
        }
        http.start()
    }

    fun stop() {
        http.stop(0)
        listeners.forEach { it.close() }
        (http.executor as java.util.concurrent.ExecutorService).shutdownNow()
        synchronized(Companion) { if (running === this) running = null }
    }

    // ---- test-facing members ----

    fun addAccount(email: String, password: String, kind: String = "paid", days: Long = 30, admin: Boolean = false): Account =
        synchronized(lock) {
            Account(++nextId, email.trim().lowercase(), password, if (kind == "paid") now().plusDays(days) else null, admin)
                .also { accounts[it.email] = it }
        }

    fun account(email: String): Account? = synchronized(lock) { accounts[email.trim().lowercase()] }
    fun lastEmailCode(email: String): String? = synchronized(lock) { emailCodes[email.trim().lowercase()]?.first }
    fun lastTelegramToken(): String? = synchronized(lock) { logins.values.lastOrNull { it.code.isEmpty() }?.token }
    fun lastCode(): String? = synchronized(lock) { logins.values.lastOrNull { it.code.isNotEmpty() }?.code }
    fun lastOrderId(): Long? = synchronized(lock) { orders.keys.maxOrNull() }

    /** Telegram confirms the login [token]: it signs in [email]'s account (made free if new). */
    fun approveTelegram(token: String, email: String = "telegram@t.me") = approve(synchronized(lock) { logins[token] }, email)

    /** A signed-in device confirms the TV [code] (dashes optional) for [email]'s account. */
    fun approveCode(code: String, email: String = "tv@cabinet.example") =
        approve(synchronized(lock) { logins.values.firstOrNull { it.code.isNotEmpty() && plain(it.code) == plain(code) } }, email)

    fun expireCode(code: String) = synchronized(lock) {
        logins.values.filter { it.code.isNotEmpty() && plain(it.code) == plain(code) }.forEach { it.status = "expired" }
    }

    /** The billing provider reports [orderId] paid: the account gets the tariff's days. */
    fun setPaid(orderId: Long) = synchronized(lock) {
        val order = orders[orderId] ?: error("no order $orderId")
        if (order.status != "fulfilled") {
            order.status = "fulfilled"
            val from = order.account.paidUntil?.takeIf { it.isAfter(now()) } ?: now()
            order.account.paidUntil = from.plusDays(order.days.toLong())
        }
    }

    /** Forgets accounts, sessions, codes, logins and orders (settings stay). */
    fun reset() = synchronized(lock) { listOf(accounts, sessions, emailCodes, logins, orders).forEach { it.clear() } }

    private fun approve(pending: Pending?, email: String) = synchronized(lock) {
        requireNotNull(pending) { "no pending login" }
        pending.account = accounts[email.trim().lowercase()] ?: addAccount(email, token(), kind = "free")
        pending.status = "approved"
    }

    // ---- HTTP ----

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBeforeLast(':').trim('[', ']').lowercase()
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            when (host) {
                "service.example" -> control(exchange, exchange.requestMethod, path, body)
                "updates.example" -> when {
                    path == "/api/mobile/release" -> json(exchange, 200, release())
                    releaseAvailable && path == apk.path -> send(exchange, 200, "application/vnd.android.package-archive", apk.bytes)
                    else -> throw Fail(404, "not_found")
                }
                "api.example", "api4.ipify.org" -> if (path == "/api/mobile/ip" || host == "api4.ipify.org" && path == "/") {
                    send(exchange, 200, "text/plain", exchange.remoteAddress.address.hostAddress.toByteArray())
                } else throw Fail(404, "not_found")
                "www.gstatic.com", "cp.cloudflare.com" -> if (path == "/generate_204") send(exchange, 204, "text/plain", ByteArray(0)) else throw Fail(404, "not_found")
                "127.0.0.1", "localhost" -> if (path == "/cdn-cgi/trace") {
                    val ip = exchange.remoteAddress.address.hostAddress
                    send(exchange, 200, "text/plain", "h=$host\nip=$ip\nts=${System.currentTimeMillis() / 1000}\nvisit_scheme=https\nloc=RU\ntls=TLSv1.3\nwarp=off\n".toByteArray())
                } else throw Fail(404, "not_found")
                "tunnel-service.example" -> {
                    val code = path.removePrefix("/api/mobile/code/qr/")
                    val known = synchronized(lock) { logins.values.any { it.code.isNotEmpty() && plain(it.code) == plain(code) } }
                    if (path.startsWith("/api/mobile/code/qr/") && known) send(exchange, 200, "image/png", Catalog.qrPng(code)) else throw Fail(404, "not_found")
                }
                "cabinet.example" -> if (path == "/app" || path == "/") {
                    send(exchange, 200, "text/html; charset=utf-8", CABINET_PAGE.toByteArray())
                } else throw Fail(404, "not_found")
                else -> throw Fail(404, "unknown_host")
            }
        } catch (fail: Fail) {
            json(exchange, fail.status, JSONObject().put("error", fail.code))
        } catch (error: Exception) {
            error.printStackTrace()
            json(exchange, 500, JSONObject().put("error", "server_error"))
        }
    }

    private fun control(exchange: HttpExchange, method: String, path: String, text: String) {
        if (method == "GET" && path.startsWith("/sub/")) return subscription(exchange, path)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map(String::trim)
            .firstOrNull { it.startsWith("cabinet_sess=") }?.substringAfter('=').orEmpty()
        val reply = synchronized(lock) {
            val session = sessions[cookie]
            fun account() = session ?: throw Fail(401, "unauthorized")
            val orderMatch = Regex("/api/payments/platega/orders/(\\d+)").matchEntire(path)
            val revokeMatch = Regex("/api/devices/(\\d+)/revoke").matchEntire(path)
            when {
                method == "POST" && path == "/api/email/register" -> register(exchange, body)
                method == "POST" && path == "/api/email/password-login" -> {
                    val account = accounts[body.optString("email").trim().lowercase()]
                    if (account == null || account.password != body.optString("password")) throw Fail(401, "invalid_credentials")
                    signIn(exchange, account)
                }
                method == "POST" && path == "/api/mobile/logout" -> {
                    sessions.remove(cookie)
                    exchange.responseHeaders.add("Set-Cookie", "cabinet_sess=; Max-Age=0; Path=/; Secure; HttpOnly")
                    JSONObject().put("ok", true)
                }
                method == "POST" && path == "/api/mobile/telegram/start" -> {
                    val pending = start(body, "")
                    JSONObject().put("token", pending.token).put("url", "https://t.me/kvn_stand_in_bot?start=${pending.token}")
                        .put("expires_in", 600)
                }
                method == "POST" && path == "/api/mobile/code/start" -> {
                    val code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("").chunked(4).joinToString("-")
                    val pending = start(body, code)
                    JSONObject().put("code", code).put("token", pending.token).put("expires_in", codeTtlSeconds)
                        .put("url", "https://tunnel-service.example/tv")
                }
                method == "POST" && (path == "/api/mobile/telegram/status" || path == "/api/mobile/code/status") -> status(exchange, body)
                method == "GET" && path == "/api/cabinet" -> cabinet(account())
                method == "GET" && path == "/api/mobile/routing" -> {
                    account()
                    JSONObject().put("rules", JSONObject().put("direct", JSONArray(listOf("gosuslugi.ru", "yandex.ru", "77.88.0.0/18"))))
                }
                method == "POST" && path == "/api/mobile/access" -> access(account(), body, body.optBoolean("include_subscriptions", true))
                method == "POST" && path == "/api/mobile/device" -> access(account(), body, false).apply { remove("node_order") }
                method == "POST" && path == "/api/mobile/usage" -> usage(account(), body)
                method == "GET" && path == "/api/mobile/announcements" -> { account(); JSONObject().put("items", JSONArray(announcements)) }
                method == "POST" && path == "/api/promo" -> {
                    val account = account()
                    val code = body.optString("code").trim().uppercase()
                    val days = promos[code] ?: throw Fail(404, "Промокод не найден.")
                    if (!account.usedPromos.add(code)) throw Fail(409, "Промокод уже использован.")
                    account.paidUntil = (account.paidUntil?.takeIf { it.isAfter(now()) } ?: now()).plusDays(days.toLong())
                    JSONObject().put("message", "Промокод применён: +$days дн.")
                }
                method == "GET" && path == "/api/mobile/payments" ->
                    JSONObject().put("payments", JSONArray(account().orders.map(::orderJson)))
                method == "POST" && path == "/api/payments/platega/create" -> {
                    val account = account()
                    val plan = tariffs.firstOrNull { it.first == body.optString("tariff") }
                    if (plan == null || plan.second != body.optInt("expected_amount") || plan.third != body.optInt("expected_days")) {
                        throw Fail(409, "plan_unavailable")
                    }
                    val order = Order(++nextId, account, plan.first, plan.second, plan.third)
                    orders[order.id] = order
                    account.orders += order
                    JSONObject().put("order_id", order.id).put("status", order.status).put("amount", order.amount)
                        .put("payment_url", "https://cabinet.example/pay/${order.id}")
                }
                method == "GET" && orderMatch != null -> {
                    val order = orders[orderMatch.groupValues[1].toLong()]?.takeIf { it.account === account() } ?: throw Fail(404, "not_found")
                    JSONObject().put("order", orderJson(order))
                }
                method == "POST" && revokeMatch != null -> {
                    val device = account().devices.firstOrNull { it.id == revokeMatch.groupValues[1].toLong() } ?: throw Fail(404, "not_found")
                    device.revoked = true
                    JSONObject().put("ok", true)
                }
                else -> throw Fail(404, "not_found")
            }
        }
        json(exchange, 200, reply)
    }

    private fun register(exchange: HttpExchange, body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || body.optString("password").length < 6) throw Fail(400, "Проверьте email и пароль (от 6 символов).")
        if (email in accounts) throw Fail(409, "already_exists")
        val code = body.optString("code").trim()
        val sent = emailCodes[email]
        if (code.isEmpty() || sent == null) {
            val fresh = (100000 + random.nextInt(900000)).toString()
            emailCodes[email] = fresh to System.currentTimeMillis() + 10 * 60_000
            println("[stand-in] email code for $email: $fresh")
            throw Fail(403, "verification_required")
        }
        if (sent.second < System.currentTimeMillis()) throw Fail(400, "expired_code")
        if (sent.first != code) throw Fail(400, "invalid_code")
        emailCodes.remove(email)
        return signIn(exchange, addAccount(email, body.optString("password"), kind = "free"))
    }

    private fun signIn(exchange: HttpExchange, account: Account): JSONObject {
        val session = token()
        sessions[session] = account
        exchange.responseHeaders.add("Set-Cookie", "cabinet_sess=$session; Path=/; Secure; HttpOnly; SameSite=Lax")
        return JSONObject().put("ok", true).put("email", account.email)
    }

    private fun start(body: JSONObject, code: String): Pending {
        val challenge = body.optString("challenge")
        if (!challenge.matches(Regex("[0-9a-f]{64}"))) throw Fail(400, "invalid_login_proof")
        val ttl = if (code.isEmpty()) 600L else codeTtlSeconds
        return Pending(token(), challenge, code, System.currentTimeMillis() + ttl * 1000).also { logins[it.token] = it }
    }

    private fun status(exchange: HttpExchange, body: JSONObject): JSONObject {
        val pending = logins[body.optString("token")] ?: throw Fail(404, "invalid_login_proof")
        if (sha256(body.optString("proof").toByteArray()) != pending.challenge) throw Fail(403, "invalid_login_proof")
        if (pending.status == "pending" && pending.expiresAt < System.currentTimeMillis()) pending.status = "expired"
        if (pending.status != "approved") return JSONObject().put("status", pending.status)
        pending.status = "consumed"
        return signIn(exchange, pending.account!!).put("status", "approved").put("authorized", true)
    }

    private fun cabinet(account: Account) = JSONObject()
        .put("email", account.email)
        .put("profile", JSONObject().put("display_name", account.email.substringBefore('@')).put("email", account.email))
        .put("subscription", JSONObject().put("active", account.kind == "paid").put("kind", account.kind)
            .put("expires_at", if (account.kind == "paid") iso(account.paidUntil) else ""))
        .put("devices", JSONArray(account.devices.filterNot { it.revoked }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("os_version", it.os).put("platform", "android")
        }))
        .put("tariffs", JSONArray(tariffs.map { JSONObject().put("key", it.first).put("amount", it.second).put("days", it.third) }))
        .put("admin", if (account.admin) JSONObject().put("role", "admin") else JSONObject.NULL)

    /** Registers the calling device and answers kind, expiry, the device gate, the free meter and subscriptions. */
    private fun access(account: Account, body: JSONObject, withSubscriptions: Boolean): JSONObject {
        val deviceId = body.optString("device_id")
        var device = account.devices.firstOrNull { it.deviceId == deviceId }
        val active = account.devices.count { !it.revoked }
        if (device == null && deviceId.isNotBlank() && active < deviceLimit) {
            device = Device(++nextId, deviceId, body.optString("device_name"), body.optString("os_version")).also { account.devices += it }
        }
        val result = meter(account).put("catalog_revision", catalogRevision)
            .put("device_count", account.devices.count { !it.revoked }).put("device_limit", deviceLimit).put("device_admin_exempt", false)
        val reason = when {
            device == null -> "device_limit_reached"
            device.revoked -> "device_revoked"
            !result.optBoolean("active") -> "daily_limit_reached"
            else -> ""
        }
        result.put("can_connect", reason.isEmpty()).put("device_reason", reason).put("connection_message", when (reason) {
            "device_limit_reached" -> "Лимит устройств превышен. Удалите ненужное устройство в профиле."
            "device_revoked" -> "Доступ этого устройства отключён. Откройте устройства в профиле."
            "daily_limit_reached" -> "На сегодня бесплатный пакет закончился. Новый будет в 00:00 МСК."
            else -> ""
        })
        result.put("node_order", JSONArray(catalog.nodeOrder))
        if (withSubscriptions) result.put("subscriptions", JSONArray()
            .put(JSONObject().put("name", "Base64").put("body", catalog.base64Body))
            .also { list -> Catalog.FORMATS.forEach { list.put(JSONObject().put("name", it).put("url", "$BASE/sub/${account.subToken}/$it")) } })
        return result
    }

    /** The access kind with, for free access, today's meter (Moscow day; a new day starts a new meter session). */
    private fun meter(account: Account): JSONObject {
        if (account.kind == "paid") return JSONObject().put("kind", "paid").put("active", true).put("expires_at", iso(account.paidUntil))
        val day = LocalDate.now(MSK)
        if (!account.meterSession.startsWith("$day.")) {
            account.meterSession = "$day.${account.id}.${token().take(8)}"
            account.reported = 0
        }
        val remaining = (dailyLimitBytes - account.reported).coerceAtLeast(0)
        return JSONObject().put("kind", "free").put("active", remaining > 0).put("expires_at", "")
            .put("day", day.toString()).put("reset_at", iso(day.plusDays(1).atStartOfDay().atOffset(MSK)))
            .put("daily_limit_bytes", dailyLimitBytes).put("used_bytes", account.reported).put("remaining_bytes", remaining)
            .put("meter_session", account.meterSession).put("reported_bytes", account.reported).put("accounting", "total")
    }

    private fun usage(account: Account, body: JSONObject): JSONObject {
        if (account.kind == "paid") return meter(account)
        meter(account)
        if (body.optString("meter_session") != account.meterSession) throw Fail(409, "new_daily_period")
        if (account.reported >= dailyLimitBytes) throw Fail(403, "daily_limit_reached")
        account.reported = maxOf(account.reported, body.optLong("total_bytes"))
        return meter(account)
    }

    private fun subscription(exchange: HttpExchange, path: String) {
        val parts = path.removePrefix("/sub/").split('/')
        val text = synchronized(lock) {
            val account = accounts.values.firstOrNull { it.subToken == parts[0] } ?: throw Fail(404, "not_found")
            val hwid = exchange.requestHeaders.getFirst("x-hwid").orEmpty()
            if (account.devices.any { it.deviceId == hwid && it.revoked }) throw Fail(403, "device_revoked")
            catalog.body(parts.getOrElse(1) { "" }) ?: throw Fail(404, "not_found")
        }
        send(exchange, 200, "text/plain; charset=utf-8", text.toByteArray())
    }

    private fun release(): JSONObject = if (!releaseAvailable) JSONObject().put("available", false) else JSONObject()
        .put("available", true).put("version_code", Apk.VERSION_CODE).put("version_name", Apk.VERSION_NAME).put("min_sdk", 29)
        .put("path", apk.path).put("sha256", apk.sha256).put("bytes", apk.bytes.size)

    private fun orderJson(order: Order) = JSONObject().put("id", order.id).put("status", order.status).put("tariff", order.tariff)
        .put("amount", order.amount).put("days", order.days).put("provider", "platega").put("created_at", iso(order.created))

    private fun json(exchange: HttpExchange, status: Int, value: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", value.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        const val BASE = "https://service.example"
        private val PASSWORD = "changeit".toCharArray()
        private val MSK: ZoneOffset = ZoneOffset.ofHours(3)
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val CABINET_PAGE = "<!doctype html><meta charset=utf-8><title>КВН</title><body class=native-android>" +
            "<h1>Личный кабинет</h1><p>Стенд: страницы кабинета не воссозданы.</p><a href=\"kvn-internal://logout\">Выйти</a>"
        private val random = SecureRandom()
        private var running: StandInServer? = null

        /**
         * Starts the server once per class loader (later calls return the running one). A server that
         * another Robolectric sandbox (another class loader) started holds port 443: it is stopped first.
         */
        @JvmStatic fun start(): StandInServer = synchronized(this) {
            running ?: run {
                (System.getProperties()["stubs.server.stop"] as? Runnable)?.run()
                StandInServer(keystore()).also { running = it; System.getProperties()["stubs.server.stop"] = Runnable { it.stop() } }
            }
        }

        private fun keystore(): File {
            val file = File(System.getProperty("stubs.keystore", "target/stubs/server.p12"))
            if (!file.isFile) ProcessBuilder("bash", "stubs/keys.sh", file.absoluteFile.parent).inheritIO().start().waitFor()
            return file
        }

        internal fun now(): OffsetDateTime = OffsetDateTime.now(MSK).truncatedTo(ChronoUnit.SECONDS)
        private fun iso(time: OffsetDateTime?) = time?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).orEmpty()
        internal fun token(): String = ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        private fun plain(code: String) = code.replace("-", "").uppercase()
    }
}
