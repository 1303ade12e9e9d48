/*
 * Keeps the app's screen state in one AppState flow and runs the account, server list, latency,
 * login, payment and connection actions that change it. Public methods launch coroutines in
 * viewModelScope that call Api, save results to SecureStore and fold them into the state through
 * the compare-and-set update loop. refresh runs load on the IO dispatcher, which fetches the
 * cabinet, routing rules, access data and subscriptions and then rebuilds the server list,
 * favorites, selection and cached latencies. Connecting, stopping and native checks are intents
 * sent to KvnVpnService, and VpnRuntime.connection reports the tunnel back. connect and disconnect
 * bump commandGeneration, so a connect attempt or native-check restore that started earlier can
 * tell it was superseded.
 */
package shop.kvnpanel.vpn

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.ControlPlane
import shop.kvnpanel.vpn.data.NetworkEnvironment
import shop.kvnpanel.vpn.data.RoutingProfile
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.ExternalIp
import shop.kvnpanel.vpn.vpn.KvnVpnService
import shop.kvnpanel.vpn.vpn.ProfileProbe
import shop.kvnpanel.vpn.vpn.VpnRuntime

/**
 * Created with the Application. init starts network tracking and a physical IP lookup, runs a
 * first refresh and content check, and resumes a stored Telegram login. It also subscribes to
 * connection, visibility and network flows for the lifetime of viewModelScope.
 */
class AppModel(app: Application) : AndroidViewModel(app) {
    /**
     * Shared with Api. Holds the session cookie, the cached cabinet and server JSON, favorites,
     * and string settings such as latency.<id> and selected.
     */
    val store = SecureStore(app)
    internal val api = Api(store, app)
    /**
     * The first state is built from stored data. A stored cookie counts as signed in. The cabinet
     * falls back to an empty object when its JSON is missing or cannot be parsed. The selection
     * defaults to "auto".
     */
    private val mutableState = MutableStateFlow(
        AppState(
            authenticated = store.read("cookie").isNotBlank(),
            cabinet = runCatching { JSONObject(store.read("cabinet")) }.getOrDefault(JSONObject()),
            favorites = store.favorites(),
            selected = store.setting("selected", "auto")
        )
    )
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    /**
     * Each job field holds the latest coroutine of its kind so that a newer action can cancel it.
     * refreshJob, statusJob and physicalIpJob are internal, so code elsewhere in the module can
     * read or replace them.
     */
    internal var refreshJob: Job? = null
    internal var statusJob: Job? = null
    private var codeJob: Job? = null
    private var connectJob: Job? = null
    private var telegramJob: Job? = null
    private var pingJob: Job? = null
    private var paymentJob: Job? = null
    internal var physicalIpJob: Job? = null
    /**
     * True while logout runs. A second logout call returns at once, and syncCabinetSession ignores
     * any cookie during this time.
     */
    private var loggingOut = false
    // Bumped by every connect/disconnect so a running connect attempt can tell it was superseded.
    internal var commandGeneration = 0L

    /**
     * True while nativeProbe has a check running in the service. Both ping overloads refuse to
     * start while it is set.
     */
    private var nativeChecking = false
    /**
     * Timestamps here are SystemClock.elapsedRealtime milliseconds, and 0 means "never".
     * refreshedAt is set by loadInBackground and read by refreshIfNeeded.
     */
    private var refreshedAt = 0L
    private var statusCheckedAt = 0L
    internal var contentCheckedAt = 0L
    private var updateCheckedAt = 0L
    /**
     * Probe jobs started by ping(server), keyed by server id. Each job removes itself when it
     * finishes. Visibility changes, network changes, connect and disconnect cancel all of them.
     */
    private val singlePingJobs = mutableMapOf<String, Job>()
    // Serializes native probes against each other.
    private val nativeProbeLock = Mutex()
    /**
     * Announcements whose current revision has not been dismissed. They are filled by
     * refreshContent and trimmed by dismissNotice.
     */
    private val mutableNotices = MutableStateFlow<List<JSONObject>>(emptyList())
    val notices = mutableNotices.asStateFlow()

    private val mutableServerMenu = MutableStateFlow<Server?>(null)
    val serverMenu: StateFlow<Server?> = mutableServerMenu.asStateFlow()
    internal val application: Application get() = getApplication()
    /**
     * Null while no code login is on screen. startCodeLogin fills it with the code, the address,
     * the expiry and later the QR bitmap.
     */
    private val mutableCodeLogin = MutableStateFlow<CodeLogin?>(null)
    val codeLogin: StateFlow<CodeLogin?> = mutableCodeLogin.asStateFlow()

    init {
        NetworkEnvironment.start(app)
        // The job is kept so that other code can wait for or replace this lookup.
        physicalIpJob = viewModelScope.launch { ExternalIp.refreshPhysical(getApplication()) }
        viewModelScope.launch {
            // The starting revision is taken before collecting. The StateFlow first replays its
            // current value, which therefore does not count as a change.
            var revision = NetworkEnvironment.state.value.revision
            NetworkEnvironment.state.collect { environment ->
                val changed = environment.revision > revision
                revision = environment.revision
                // After a network revision change, stored latencies no longer apply. Running
                // probes are cancelled and both the in-memory and the stored readings are blanked.
                if (changed) {
                    pingJob?.cancel()
                    singlePingJobs.values.forEach(Job::cancel)
                    // Holding the lock keeps the latency clearing from interleaving with a native
                    // probe that takes this lock.
                    nativeProbeLock.withLock {
                        update { state ->
                            state.copy(latencies = emptyMap())
                        }
                        // An empty string fails toLongOrNull in loadInBackground, so these servers
                        // reload with no cached latency instead of the old one.
                        state.value.servers.forEach { store.setSetting("latency.${it.id}", "") }
                        singlePingJobs.clear()
                    }
                }
                // This runs for every emission, including the replayed first one. refresh returns
                // early if a refresh job is already active.
                refresh()
                refreshContent(true)
            }
        }
        refresh()
        refreshContent(force = true)
        // A pending Telegram login saved by telegramLogin resumes polling after a restart. A blank
        // or unparseable value yields null, and nothing is launched.
        runCatching { JSONObject(store.read("telegramLoginPending")) }.getOrNull()?.let { pending ->
            telegramJob = viewModelScope.launch { awaitTelegramLogin(pending) }
        }
        viewModelScope.launch {
            // A latency reported by a connected tunnel is merged into latencies under that
            // connection's server id. Readings while connecting or without a latency are skipped.
            VpnRuntime.connection.collect { connection ->
                val latency = connection.latency
                if (connection.state == ConnectionState.CONNECTED && latency != null) {
                    update { state -> state.copy(latencies = state.latencies + (connection.serverId to latency)) }
                }
            }
        }
        viewModelScope.launch {
            // collectLatest handles each visibility change. Running probes are cancelled, and when
            // the app goes to the background a connect still waiting for the server list is
            // cancelled as well.
            AppVisibility.visible.collectLatest { visible ->
                pingJob?.cancel()
                pingJob = null
                singlePingJobs.values.forEach(Job::cancel)
                singlePingJobs.clear()
                if (!visible) cancelConnect()
            }
        }
        // collectLatest cancels the previous AccessPoller call whenever visibility changes, so
        // only the call for the latest value keeps running.
        viewModelScope.launch { AppVisibility.visible.collectLatest { AccessPoller(this@AppModel, this@launch)(it) } }
        viewModelScope.launch { AppVisibility.visible.collect(VisibilityCollector(this@AppModel)) }
        viewModelScope.launch {
            // The collector gets the revision at subscription time, so it can tell later snapshots
            // apart from the replayed current one.
            val revision = NetworkEnvironment.state.value.revision
            NetworkEnvironment.state.collect(NetworkSnapshotCollector(revision, this@AppModel, this))
        }
    }

    /**
     * The update reminder runs on every call, before the throttle. Announcements are reloaded only
     * when forced or when at least 60 s have passed since the last content check.
     */
    fun refreshContent(force: Boolean = false) {
        AppUpdates.remindIfDue(getApplication())
        val checkedAt = SystemClock.elapsedRealtime()
        // Example: contentCheckedAt = 100_000 and a call at 150_000 gives 50_000 < 60_000, so the
        // call returns without loading.
        if (!force && checkedAt - contentCheckedAt < 60_000L) return
        contentCheckedAt = checkedAt
        // The update check runs at most once an hour (3_600_000 ms), and at once when it has never
        // run.
        if (updateCheckedAt == 0L || checkedAt - updateCheckedAt >= 3_600_000L) {
            updateCheckedAt = checkedAt
            viewModelScope.launch { AppUpdates.check(getApplication()) }
        }
        // Announcements are per account, so none are fetched without a session cookie.
        if (store.read("cookie").isBlank()) return
        viewModelScope.launch {
            // The cookie is captured before the request, so a login or logout during the call can
            // be detected afterwards.
            val cookie = store.read("cookie")
            try {
                val response = api.call("/api/mobile/announcements")
                val items = response.getJSONArray("items")
                // Drop the result if the account changed while it was loading.
                if (cookie != store.read("cookie")) return@launch
                // A notice is shown unless the setting notice.<id> already equals its revision. A
                // dismissed notice therefore reappears when the server publishes a new revision of
                // it.
                mutableNotices.value = (0 until items.length()).map(items::getJSONObject).filter {
                    store.setting("notice." + it.optString("id")) != it.optString("revision")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The saved revision is what refreshContent compares against. The filter drops every notice
     * with the same id.
     */
    fun dismissNotice(value: JSONObject) {
        store.setSetting("notice." + value.optString("id"), value.optString("revision"))
        mutableNotices.value = mutableNotices.value.filterNot { it.optString("id") == value.optString("id") }
    }

    /**
     * Retries until compareAndSet succeeds against the value block was given. block can run more
     * than once under contention, so it must only compute the next state and have no side effects.
     */
    internal fun update(block: (AppState) -> AppState) {
        while (true) {
            val current = mutableState.value
            val next = block(current)
            if (mutableState.compareAndSet(current, next)) return
        }
    }

    fun clearMessage() = update { it.copy(message = "") }

    /** Sends the protection action to the VPN service, ignoring any failure to start it. */
    fun refreshProtection() {
        runCatching {
            getApplication<Application>().startService(
                Intent(getApplication<Application>(), KvnVpnService::class.java).setAction("kvn.protection")
            )
        }
    }

    fun message(value: String) = update { it.copy(message = value) }

    /**
     * Adopts a session cookie that differs from the stored one: running jobs and the connection
     * are dropped, the cookie is stored and the state is reloaded for it.
     */
    fun syncCabinetSession(cookie: String) {
        // Does nothing for a blank cookie, for the cookie already stored, or while logout is in
        // progress.
        if (loggingOut || cookie.isBlank() || cookie == store.read("cookie")) return
        statusJob?.cancel()
        statusJob = null
        refreshJob?.cancel()
        refreshJob = null
        // disconnect also turns autoconnect off and bumps commandGeneration, so no connect from
        // the old account proceeds.
        disconnect()
        store.write("cookie", cookie)
        // Server state and its cache belonged to the previous account.
        store.write("servers", "")
        // The whole state is replaced. Only favorites survive, because they are read back from the
        // store.
        mutableState.value = AppState(favorites = store.favorites())
        refresh()
    }

    fun login(email: String, password: String, register: Boolean = false, code: String = "") {
        // Ignores the call while another load or login shows loading, so a second tap cannot send
        // a parallel request.
        if (state.value.loading) return
        // Abandon any pending Telegram or code login before a password attempt.
        statusJob?.cancel()
        statusJob = null
        telegramJob?.cancel()
        store.write("telegramLoginPending", "")
        cancelCodeLogin()
        refreshJob?.cancel()
        refreshJob = null
        viewModelScope.launch {
            update { it.copy(loading = true, message = "") }
            try {
                val path = if (register) "/api/email/register" else "/api/email/password-login"
                api.call(path, JSONObject().put("email", email.trim()).put("password", password).put("code", code))
                // Signed-in status comes from whether the API call left a cookie in the store, not
                // from the response body.
                update { it.copy(authenticated = store.read("cookie").isNotBlank(), needsCode = false) }
                // load is called directly rather than through refresh, so it runs inside this job
                // and loading stays true until the data is in.
                load()
            } catch (error: ApiException) {
                // The server's message is shown. needsCode becomes true on verification_required
                // and, once true, stays true through later errors, so the code field is not hidden
                // again.
                update {
                    it.copy(
                        message = error.message.orEmpty(),
                        needsCode = error.code == "verification_required" || it.needsCode,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Other failures are recorded. If the cookie was accepted but load failed, the
                // message says the login worked and the data did not load; otherwise it reports a
                // connection failure.
                Diagnostics.record(getApplication(), "login", error)
                message(
                    if (state.value.authenticated) "Вход выполнен. Не удалось загрузить данные. Попробуйте обновить профиль."
                    else "Не удалось связаться с сервером. Повторите попытку."
                )
            } finally {
                update { it.copy(loading = false) }
            }
        }
    }

    fun telegramLogin(open: (String) -> Unit) {
        telegramJob?.cancel()
        cancelCodeLogin()
        telegramJob = viewModelScope.launch {
            try {
                // Two random UUIDs make a 72-character proof. Only its hash leaves the device
                // here, and the proof itself is sent later when polling.
                val proof = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                // The server receives the SHA-256 of the proof as the challenge.
                val hash = MessageDigest.getInstance("SHA-256").digest(proof.toByteArray())
                // Each digest byte becomes two lowercase hex digits, giving a 64-character
                // challenge.
                val challenge = hash.joinToString("") { byte -> "%02x".format(byte) }
                val response = api.call("/api/mobile/telegram/start", JSONObject().put("challenge", challenge))
                // The url field is preferred, with bot_url as the fallback.
                val url = response.optString("url").ifBlank { response.optString("bot_url") }
                // Only links on Telegram's https domain are opened. Anything else throws, and the
                // catch below turns that into the generic failure message.
                if (!url.startsWith("https://t.me/")) {
                    throw IllegalArgumentException("Откройте вход через Telegram в кабинете на сайте.")
                }
                // The token and proof are saved with a wall-clock expiry 10 × 60_000 = 600_000 ms
                // ahead, so init can resume polling after a restart until that time.
                val pending = JSONObject()
                    .put("token", response.getString("token"))
                    .put("proof", proof)
                    .put("expires", System.currentTimeMillis() + 10 * 60_000)
                store.write("telegramLoginPending", pending.toString())
                open(url)
                // Polling runs inside telegramJob, so cancelling that job, as login and a repeated
                // telegramLogin do, also stops the wait.
                awaitTelegramLogin(pending)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message("Не удалось открыть вход через Telegram. Попробуйте ещё раз.")
            }
        }
    }

    // Polls the Telegram login status until it is approved, rejected or the pending login expires.
    private suspend fun awaitTelegramLogin(pending: JSONObject) {
        try {
            // The deadline is in epoch milliseconds. A missing expires reads as 0, so the loop
            // never runs and the login is treated as expired.
            val deadline = pending.optLong("expires")
            var approved = false
            while (System.currentTimeMillis() < deadline) {
                // The 2 s wait comes before each request, so the first status poll happens two
                // seconds after start.
                delay(2000)
                try {
                    // A missing token or proof throws past the IOException catch and ends with the
                    // failure message.
                    val result = api.call("/api/mobile/telegram/status", JSONObject().put("token", pending.getString("token")).put("proof", pending.getString("proof")))
                    // Either the authorized flag or an approved status counts as success.
                    if (result.optBoolean("authorized") || result.optString("status") == "approved") {
                        approved = true
                        break
                    }
                    // These statuses are final, so polling stops without approval and the expiry
                    // message below is shown.
                    if (result.optString("status") in setOf("failed", "expired", "consumed")) break
                } catch (_: IOException) {
                    // Network errors are ignored; polling goes on until the deadline.
                }
            }
            if (!approved) {
                store.write("telegramLoginPending", "")
                message("Время входа истекло. Нажмите «Войти через Telegram» ещё раз.")
                return
            }
            store.write("telegramLoginPending", "")
            // The old refresh is awaited rather than only cancelled. refresh returns early while
            // refreshJob is active, so the call below would otherwise be skipped.
            refreshJob?.cancelAndJoin()
            refreshJob = null
            refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            store.write("telegramLoginPending", "")
            message("Не удалось завершить вход. Нажмите «Войти через Telegram» ещё раз.")
        }
    }

    fun startCodeLogin() {
        // Only one code login runs at a time; a repeated call while it is active is ignored.
        if (codeJob?.isActive == true) return
        telegramJob?.cancel()
        // An empty CodeLogin shows the screen while the first code is requested.
        mutableCodeLogin.value = CodeLogin()
        codeJob = viewModelScope.launch {
            var approved = false
            // Each pass of the outer loop creates a new proof and requests a new code.
            while (isActive) {
                // The server gets the SHA-256 hex of the proof; the proof itself is revealed only when polling.
                val proof = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                val challenge = MessageDigest.getInstance("SHA-256").digest(proof.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                val created = try {
                    val body = JSONObject()
                        .put("challenge", challenge)
                        .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                    api.call("/api/mobile/code/start", body)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The server's own text is shown only for too_many_attempts. Every other
                    // failure gets the generic message, and a new code is requested after 10 s.
                    val message = if (error is ApiException && error.code == "too_many_attempts") {
                        error.message.orEmpty()
                    } else {
                        "Не удалось получить код. Проверьте интернет."
                    }
                    mutableCodeLogin.value = CodeLogin(error = message)
                    delay(10_000)
                    continue
                }
                val code = created.optString("code")
                val token = created.optString("token")
                // The expiry uses the monotonic clock. expires_in is in seconds and defaults to
                // 600, so a 600 s code expires at now + 600_000 ms.
                val expiresAt = SystemClock.elapsedRealtime() + created.optLong("expires_in", 600L) * 1000L
                // The scheme is stripped from the address, which is kept for display. A built-in
                // address is used when the response has none.
                val url = created.optString("url", "https://tunnel-service.example/tv")
                    .removePrefix("https://")
                mutableCodeLogin.value = CodeLogin(code = code, url = url, expiresAt = expiresAt)
                // The QR image is fetched on the IO dispatcher so the network read stays off the
                // main thread.
                val qr = withContext(Dispatchers.IO) { loadCodeQrOrNull(this@AppModel, code) }
                // The bitmap is attached only if the code on screen is still this one, so a late
                // QR never lands on a newer code.
                mutableCodeLogin.update { if (it?.code == code) it.copy(qr = qr) else it }

                // Poll until approval; a consumed, expired or rejected code starts over with a new one.
                while (isActive && SystemClock.elapsedRealtime() < expiresAt - 5_000) {
                    delay(3_000)
                    // Polling pauses while the app is not visible and resumes on the first visible
                    // emission.
                    AppVisibility.visible.first { it }
                    try {
                        val body = JSONObject().put("token", token).put("proof", proof)
                        val status = api.call("/api/mobile/code/status", body).optString("status")
                        when (status) {
                            "approved" -> {
                                approved = true
                                break
                            }
                            "consumed", "expired" -> break
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: ApiException) {
                        break
                    } catch (_: Exception) {
                    }
                }
                if (approved) {
                    mutableCodeLogin.value = null
                    // The old refresh is awaited before leaving the loop, so the refresh call
                    // below is not skipped by its active-job guard.
                    refreshJob?.cancelAndJoin()
                    break
                }
            }
            if (approved) {
                refreshJob = null
                // Signed-in status comes from whether the status call left a cookie in the store.
                update { it.copy(authenticated = store.read("cookie").isNotBlank()) }
                refresh()
            }
        }
    }

    /**
     * Cancels the polling job and clears the code screen.
     */
    fun cancelCodeLogin() {
        codeJob?.cancel()
        codeJob = null
        mutableCodeLogin.value = null
    }

    @Throws(IOException::class)
    internal fun loadCodeQr(code: String): Bitmap? {
        val connection = ControlPlane.connection(URL("https://tunnel-service.example/api/mobile/code/qr/${code.replace("-", "")}"), getApplication<Application>())
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            return connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }

    fun refreshIfNeeded() {
        val now = SystemClock.elapsedRealtime()
        // Nothing happens while signed out, or while a refresh or status check is already running.
        if (!state.value.authenticated || (refreshJob?.isActive == true) || (statusJob?.isActive == true)) {
            return
        }
        // Full reload when there is no server list or it is older than five minutes.
        if (state.value.servers.isEmpty() || now - refreshedAt >= 5 * 60_000L) {
            refresh()
            return
        }
        // Otherwise only re-check the access status, at most every 30 seconds.
        if (now - refreshedAt < 30_000L || now - statusCheckedAt < 30_000L) {
            return
        }
        statusCheckedAt = now
        statusJob = viewModelScope.launch {
            val session = store.read("cookie")
            try {
                val access = api.mobileAccess(false)
                ensureActive()
                // The result is dropped if the account changed while the request was running.
                if (session != store.read("cookie")) return@launch
                val current = state.value.access
                // A change of access kind, expiry or catalog revision can change the server list,
                // so only that case triggers a full refresh.
                val changed = access.optString("kind") != current.optString("kind") ||
                    access.optString("expires_at") != current.optString("expires_at") ||
                    access.optString("catalog_revision") != current.optString("catalog_revision")
                store.setSetting("accessKind", access.optString("kind"))
                store.setSetting("accessExpires", access.optString("expires_at"))
                // freeUsage is kept only for free access and cleared for any other kind.
                store.write("freeUsage", if (access.optString("kind") == "free") access.toString() else "")
                update { it.copy(access = access) }
                if (changed) refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                // A 401 for the same session marks the state signed out and empties the servers.
                // The stored cookie is not touched here.
                if (error.status == 401 && session == store.read("cookie")) {
                    update { it.copy(authenticated = false, servers = emptyList()) }
                }
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "access/status", error)
            }
        }
    }

    fun refresh() {
        // Only one refresh runs at a time; later calls return while it is active.
        if (refreshJob?.isActive == true) return
        // The status check is cancelled because load fetches access data itself.
        statusJob?.cancel()
        refreshJob = viewModelScope.launch {
            val session = store.read("cookie")
            update { it.copy(loading = true, message = "") }
            try {
                load()
                // Autoconnect runs only if the setting is "true", the account is signed in, the
                // access allows connecting (a missing can_connect counts as allowed), the tunnel
                // is off and VPN permission is already granted, which is when prepare returns
                // null.
                if (store.setting("autoconnect") == "true" && state.value.authenticated &&
                    state.value.access.optBoolean("can_connect", true) &&
                    VpnRuntime.connection.value.state == ConnectionState.OFF &&
                    VpnService.prepare(getApplication()) == null
                ) {
                    connect()
                }
            } catch (error: ApiException) {
                // The state is signed out only for a 401 with code unauthorized on the same
                // session. Any other API error just shows its message.
                if (error.status == 401 && error.code == "unauthorized" && session == store.read("cookie")) {
                    update { it.copy(authenticated = false, servers = emptyList()) }
                } else {
                    message(error.message ?: "")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "refresh", error)
                // The generic failure message is not shown while a connection is being made or
                // restored.
                if (VpnRuntime.connection.value.state !in setOf(ConnectionState.CONNECTING, ConnectionState.RECONNECTING)) {
                    message("Не удалось обновить данные. Повторите попытку.")
                }
            } finally {
                update { it.copy(loading = false) }
            }
        }
    }

    private suspend fun load() {
        // The whole load, including its blocking store reads and writes, runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { loadInBackground() }
    }

    private suspend fun loadInBackground() {
        // Without a cookie the state is marked signed out and nothing is fetched.
        if (store.read("cookie").isBlank()) {
            update { it.copy(authenticated = false) }
            return
        }
        // On an empty list, the cached servers are shown first so the screen has content while the
        // network calls run.
        if (state.value.servers.isEmpty()) {
            val cached = runCatching { JSONArray(store.read("servers")) }.getOrNull()
            if (cached != null) {
                update {
                    it.copy(
                        servers = (0 until cached.length()).map { index ->
                            // Read the display labels up front.
                            Server.fromJson(cached.getJSONObject(index)).also { server ->
                                server.countryName
                                server.countryFlag
                                server.displayName
                            }
                        }
                    )
                }
            }
        }
        // The cabinet call is required; its failure propagates to refresh or login.
        val cabinet = api.call("/api/cabinet")
        // Stops before writing to the store if the job was cancelled during the request.
        coroutineContext.ensureActive()
        store.write("cabinet", cabinet.toString())
        update {
            val rawDevices = cabinet.optJSONArray("devices")
            it.copy(authenticated = true, cabinet = cabinet, devices = rawDevices ?: JSONArray())
        }
        try {
            // Routing rules are prepared first and stored as defaults only if that succeeds.
            val rules = api.call("/api/mobile/routing").getJSONObject("rules")
            RoutingProfile.prepare(getApplication<Application>(), store, rules)
            store.write("routingDefaults", rules.toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Routing rules are optional; loading goes on without them.
        }
        val access = api.mobileAccess()
        store.setSetting("accessExpires", access.optString("expires_at"))
        store.setSetting("accessKind", access.optString("kind"))
        // Paid access clears any saved free usage at once, before the server list is rebuilt.
        if (access.optString("kind") == "paid") store.write("freeUsage", "")
        update { it.copy(access = access) }

        val profiles = access.optJSONArray("subscriptions") ?: JSONArray()
        // A two-permit semaphore is handed to loadSubscriptions. supervisorScope keeps one failing
        // child from cancelling the others.
        val profileLimiter = Semaphore(2)
        val loaded = supervisorScope {
            loadSubscriptions(profiles, profileLimiter, this@AppModel)
        }
        // An empty result is an error only when access is active and allows connecting. Otherwise
        // an empty list is accepted.
        if (loaded.isEmpty() && access.optBoolean("active") && access.optBoolean("can_connect", true)) {
            error("Не удалось загрузить сервера. Повторите попытку.")
        }
        // Maps each id in node_order to its position.
        val order = buildMap {
            val nodeOrder = access.optJSONArray("node_order") ?: JSONArray()
            for (index in 0 until nodeOrder.length()) put(nodeOrder.optString(index), index)
        }
        // Duplicate ids keep their first occurrence. sortedBy places null keys first and keeps
        // equal keys in order. Example: loaded a, b, c with node_order [b, a] gives c, b, a.
        val freshServers = loaded
            .distinctBy { it.id }
            .sortedBy { order[it.id] }
        refreshedAt = SystemClock.elapsedRealtime()

        // The server list saved by the previous load is read before it is overwritten.
        val previous = runCatching { JSONArray(store.read("servers")) }.getOrDefault(JSONArray())
        val replacementIds = mutableMapOf<String, String>()
        // Each non-native server from that list is parsed again from its raw form. Its old id is
        // mapped to the id the parse now gives, so favorites and the selection follow a server
        // whose id changed.
        for (i in 0 until previous.length()) {
            val old = runCatching { Server.fromJson(previous.getJSONObject(i)) }.getOrNull()
            if (old != null && !old.native) {
                Servers.parse(old.raw).firstOrNull()?.let { replacement -> replacementIds[old.id] = replacement.id }
            }
        }
        store.replaceFavorites(store.favorites().map { replacementIds[it] ?: it }.toSet())
        // The selection follows the same mapping.
        val selected = replacementIds[state.value.selected] ?: state.value.selected

        store.write("servers", JSONArray(freshServers.map { it.json() }).toString())
        store.setSetting("accessExpires", access.optString("expires_at"))
        store.setSetting("accessKind", access.optString("kind"))
        if (access.optString("kind") == "free") {
            // The saved free usage is a copy of the access data without its subscriptions.
            val usage = JSONObject(access.toString())
            usage.remove("subscriptions")
            store.write("freeUsage", usage.toString())
            val session = access.optString("meter_session")
            val key = "meterTotal.$session"
            // meterTotal.<session> only grows. Example: a stored 5000 and reported_bytes 3000 keep
            // 5000.
            val stored = store.setting(key).toLongOrNull() ?: 0L
            store.setSetting(key, max(stored, access.optLong("reported_bytes")).toString())
        } else {
            store.write("freeUsage", "")
        }
        val measurementKind = "profile-v2"
        // A stored latency is reused only if it was measured with the current kind, profile-v2;
        // otherwise it becomes -2. Blank or unparseable values are skipped.
        val latencies = freshServers.mapNotNull { server ->
            store.setting("latency.${server.id}").toLongOrNull()
                ?.let { value ->
                    val measured = if (store.setting("latencyKind.${server.id}") == measurementKind) value else -2L
                    server.id to measured
                }
        }.toMap()
        update { current ->
            val activeSelection = selected.takeIf { it == "auto" || freshServers.any { server -> server.id == it } }
            current.copy(
                access = access,
                servers = freshServers,
                favorites = store.favorites(),
                selected = activeSelection ?: "auto",
                latencies = current.latencies + latencies,
            )
        }
        // The selection actually applied is saved, including a fallback to "auto".
        store.setSetting("selected", state.value.selected)
    }

    fun favorite(server: Server) {
        store.favorite(server.id)
        // Favorites are read back from the store after the change, so the state matches what is
        // stored.
        update { it.copy(favorites = store.favorites()) }
    }

    fun select(id: String) {
        store.setSetting("selected", id)
        update { it.copy(selected = id) }
        // While connected, a new selection reconnects so that it takes effect.
        if (VpnRuntime.connection.value.state == ConnectionState.CONNECTED) connect()
    }

    fun disconnect() {
        // Autoconnect is switched off so the next refresh does not reconnect.
        store.setSetting("autoconnect", "false")
        // The bump makes a running connect and a native check's restore step stand down.
        commandGeneration += 1
        connectJob?.cancel()
        pingJob?.cancel()
        singlePingJobs.values.toList().forEach { it.cancel() }
        // The default Connection is published at once, before the service handles the stop.
        VpnRuntime.update(Connection())
        runCatching {
            getApplication<Application>().startService(
                Intent(getApplication(), KvnVpnService::class.java).setAction("kvn.stop")
            )
        }.onFailure {
            Diagnostics.record(getApplication(), "disconnect", it)
        }
    }
    fun logout() {
        if (loggingOut) return
        loggingOut = true
        refreshJob?.cancel(); refreshJob = null
        statusJob?.cancel(); statusJob = null
        viewModelScope.launch {
            update { it.copy(loading = true) }
            try {
                // The server logout comes first. Local data is cleared only if it succeeds; on
                // failure the account stays signed in and a message is shown.
                api.call("/api/mobile/logout", JSONObject().put("device_id", store.deviceId()))
                mutableNotices.value = emptyList()
                paymentJob?.cancel(); telegramJob?.cancel()
                disconnect()
                listOf("cookie", "cabinet", "servers", "freeUsage", "routingDefaults", "deviceAccess", "telegramLoginPending")
                    .forEach { store.write(it, "") }
                store.setSetting("selected", "auto")
                store.setSetting("accessKind", "")
                store.setSetting("accessExpires", "")
                // Waits for CookieManager to confirm that the web session cookie expired before
                // flushing cookies to storage.
                suspendCancellableCoroutine<Unit> { continuation ->
                    android.webkit.CookieManager.getInstance().setCookie(
                        "https://cabinet.example",
                        "cabinet_sess=; Max-Age=0; Path=/; Secure; HttpOnly",
                        LogoutReceiveValueCallback(continuation)
                    )
                }
                android.webkit.CookieManager.getInstance().flush()
                // The state is reset, keeping only the stored favorites.
                mutableState.value = AppState(favorites = store.favorites())
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                message("Не удалось выйти из аккаунта. Проверьте интернет и повторите.")
            } finally {
                loggingOut = false
                update { it.copy(loading = false) }
            }
        }
    }
    fun connect() {
        // The generation is captured, so the code after each wait can tell whether a newer connect
        // or disconnect happened.
        val generation = ++commandGeneration
        connectJob?.cancel()
        pingJob?.cancel()
        singlePingJobs.values.toList().forEach { it.cancel() }
        // CONNECTING is shown at once, before the server list is checked.
        VpnRuntime.update(Connection(ConnectionState.CONNECTING, message = "Подключаемся…"))
        connectJob = viewModelScope.launch {
            try {
                // Without servers, a refresh starts and the connect waits up to 45 s for a
                // non-empty list.
                if (state.value.servers.isEmpty()) {
                    refresh()
                    withTimeout(45_000) { state.map { it.servers }.filter { it.isNotEmpty() }.first() }
                }
                ensureActive()
                // A newer connect or disconnect superseded this attempt, so it ends silently.
                if (generation != commandGeneration) return@launch
                if (!state.value.authenticated) error("Войдите в аккаунт, чтобы подключиться.")
                if (state.value.servers.isEmpty()) error("Не удалось загрузить сервера. Обновите список и повторите.")
                ContextCompat.startForegroundService(
                    getApplication(),
                    Intent(getApplication(), KvnVpnService::class.java).setAction("kvn.connect")
                )
            } catch (_: TimeoutCancellationException) {
                if (generation == commandGeneration) {
                    VpnRuntime.update(Connection(
                        ConnectionState.ERROR,
                        message = "Не удалось загрузить сервера. Повторите подключение.",
                    ))
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Diagnostics.record(getApplication(), "connect/start", exception)
                if (generation == commandGeneration) {
                    VpnRuntime.update(Connection(
                        ConnectionState.ERROR,
                        message = "Не удалось начать подключение. Повторите попытку.",
                    ))
                }
            }
        }
    }

    fun ping() {
        // Calling again while a full check runs stops it.
        if (state.value.pinging) {
            pingJob?.cancel()
            return
        }
        if (nativeChecking) {
            message("Дождитесь проверки сервера.")
            return
        }
        pingJob = viewModelScope.launch {
            update { it.copy(pinging = true) }
            try {
                // Non-native servers are probed in parallel, at most six at a time;
                // native servers are probed one after another afterwards.
                val semaphore = Semaphore(6)
                val nonNativeServers = state.value.servers.filterNot { it.native }
                val pingJobs = nonNativeServers.map { server ->
                    async { measureServerWithPermit(semaphore, this@AppModel, server) }
                }
                pingJobs.awaitAll()
                state.value.servers.filter { it.native }.forEach { measureServer(it) }
                // This message is reached only if the run was not cancelled; cancellation skips it
                // and only resets pinging.
                update { it.copy(message = "Проверка завершена.") }
            } finally {
                update { it.copy(pinging = false) }
            }
        }
    }

    fun ping(server: Server) {
        // A server already being probed, or with a live single-probe job, is not started twice.
        if (server.id in state.value.pingingIds || singlePingJobs[server.id]?.isActive == true) return
        // A single native probe is refused during a full run, which probes native servers one at a
        // time, and while the probe lock is held, since two checks queued on it would wait on each other.
        if (nativeChecking || server.native && (state.value.pinging || nativeProbeLock.isLocked)) {
            message("Дождитесь проверки или нажмите «Стоп».")
            return
        }
        singlePingJobs[server.id] = viewModelScope.launch {
            // The job removes itself from the map even when cancelled.
            try { measureServer(server) } finally { singlePingJobs.remove(server.id) }
        }
    }

    internal suspend fun measureServer(server: Server) {
        // Guards direct callers too, such as the full run, so one server is never probed twice at
        // once.
        if (server.id in state.value.pingingIds) return
        update { it.copy(pingingIds = it.pingingIds + server.id) }
        try {
            // A failed or timed-out probe is stored as -1.
            val latency = try {
                // A native server is checked through the service, and any other server through
                // ProfileProbe.
                if (server.native) nativeProbe(server)
                else ProfileProbe.measure(getApplication(), store, server)
            } catch (timeout: TimeoutCancellationException) {
                -1L
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "ping/${server.protocol}", error)
                -1L
            }
            // Every outcome, including -1 and -2 from nativeProbe, is published and stored.
            update { it.copy(latencies = it.latencies + (server.id to latency)) }
            withContext(Dispatchers.IO) {
                store.setSetting("latency.${server.id}", latency.toString())
                // This kind must match measurementKind in loadInBackground for the value to be
                // reused after a reload.
                store.setSetting("latencyKind.${server.id}", "profile-v2")
                // The time of the last successful measurement is stored only for non-negative
                // results.
                if (latency >= 0) store.setSetting("latencyAt.${server.id}", System.currentTimeMillis().toString())
            }
        } finally {
            update { it.copy(pingingIds = it.pingingIds - server.id) }
        }
    }

    private suspend fun nativeProbe(server: Server): Long =
        // One measurement may use the foreground service at a time.
        nativeProbeLock.withLock {
            val previous = VpnRuntime.connection.value
            // When connected to this same server, the live tunnel is measured directly without
            // disturbing it.
            if (previous.state == ConnectionState.CONNECTED &&
                previous.serverId == server.id
            ) {
                return@withLock ProfileProbe.measure(application, store, server)
            }
            val liveBusy = setOf(
                ConnectionState.CONNECTING,
                ConnectionState.RECONNECTING,
            )
            if (previous.state in liveBusy) {
                message("Дождитесь подключения и повторите проверку.")
                // -2 is returned when the check cannot run now.
                return@withLock -2L
            }
            if (VpnService.prepare(application) != null) {
                message("Сначала разрешите VPN кнопкой «Подключить».")
                return@withLock -2L
            }
            // The generation is captured so the restore step can tell if a connect or disconnect
            // happened during the check.
            val generation = commandGeneration
            // A fresh token per check goes both to the service and to nativeProbeLatency.
            val token = UUID.randomUUID().toString()
            nativeChecking = true
            try {
                val currentJob = coroutineContext[Job]
                // Wait for the other single-server checks to finish before
                // submitting ours.
                singlePingJobs.values.toList().filter { it != currentJob }.joinAll()
                ContextCompat.startForegroundService(
                    application,
                    Intent(application, KvnVpnService::class.java)
                        .setAction("kvn.check")
                        .putExtra("server", server.id)
                        .putExtra("token", token),
                )
                // After 17 s a TimeoutCancellationException propagates, and measureServer stores
                // it as -1.
                withTimeout(17_000) { nativeProbeLatency(token) }
            } finally {
                // Put the tunnel back into the state it had before the check,
                // unless a newer command has been issued meanwhile.
                withContext(NonCancellable) {
                    // NonCancellable lets the restore finish even when the probe was cancelled. It
                    // is skipped if a newer command has taken over the tunnel.
                    if (commandGeneration != generation) return@withContext
                    if (previous.state == ConnectionState.CONNECTED) {
                        runCatching {
                            ContextCompat.startForegroundService(
                                application,
                                Intent(application, KvnVpnService::class.java)
                                    .setAction("kvn.connect")
                                    .putExtra("server", previous.serverId),
                            )
                        }.onFailure { Diagnostics.record(application, "ping/restore", it) }
                        // Waits up to 18 s for the reconnect to show a change in the connection,
                        // and continues either way.
                        withTimeoutOrNull(18_000) {
                            firstConnectionChange(generation, previous)
                        }
                    } else {
                        runCatching {
                            application.startService(
                                Intent(application, KvnVpnService::class.java)
                                    .setAction("kvn.stop"),
                            )
                        }
                        // Waits up to 5 s for the tunnel to stop, and continues either way.
                        withTimeoutOrNull(5_000) { firstStaleOrOffConnection(this@AppModel, generation) }
                    }
                }
                // Cleared only after the restore, so no new probe starts while the tunnel is being
                // put back.
                nativeChecking = false
            }
        }

    // Payment, promo code, payment list and device revocation actions, plus a helper that turns
    // errors into user-facing messages.
    fun pay(plan: JSONObject, open: (String) -> Unit) {
        viewModelScope.launch {
            update { it.copy(loading = true) }
            try {
                // The order request carries the plan's key, amount and days.
                val order = api.call(
                    "/api/payments/platega/create",
                    JSONObject()
                        .put("tariff", plan.optString("key"))
                        .put("expected_amount", plan.optInt("amount"))
                        .put("expected_days", plan.optInt("days")),
                )
                // payment_url is preferred, with url as the fallback.
                val url = order.optString("payment_url").ifBlank { order.optString("url") }
                // A link that is not https fails require. That IllegalArgumentException text is
                // shown through friendly.
                require(url.startsWith("https://")) { "Ссылка на оплату пока недоступна." }
                update { it.copy(payment = order) }
                open(url)
                // Any earlier payment poll is replaced by one for this order.
                paymentJob?.cancel()
                paymentJob = viewModelScope.launch { pollPaymentStatus(order, this@AppModel) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось создать платёж."))
            } finally {
                update { it.copy(loading = false) }
            }
        }
    }

    private fun Throwable.friendly(default: String): String {
        val text = message?.takeIf(String::isNotBlank)
        // Only ApiException and IllegalArgumentException with a non-blank message reach the user.
        // Every other error shows the default text.
        return if ((this is ApiException || this is IllegalArgumentException) && text != null) text else default
    }

    fun promo(code: String) {
        viewModelScope.launch {
            try {
                val response = api.call("/api/promo", JSONObject().put("code", code.trim()))
                // refresh runs so the access granted by the promo code shows up. The server's
                // message is used, or the default text when it has none.
                refresh()
                message(response.optString("message", "Промокод применён."))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось применить промокод."))
            }
        }
    }

    fun loadPayments() {
        viewModelScope.launch {
            try {
                val response = api.call("/api/mobile/payments")
                // A missing payments array shows as an empty list.
                update { it.copy(payments = response.optJSONArray("payments") ?: JSONArray()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось загрузить оплаты."))
            }
        }
    }

    fun revokeDevice(id: Long) {
        viewModelScope.launch {
            try {
                api.call("/api/devices/$id/revoke", JSONObject())
                // refresh runs so that the device list drops the revoked device.
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось отключить устройство."))
            }
        }
    }

    fun selectServer(server: Server) = select(server.id)

    fun openServerMenu(server: Server) {
        mutableServerMenu.value = server
    }

    fun closeServerMenu() {
        mutableServerMenu.value = null
    }

    // A connect still waiting for the server list is dropped along with its connecting state.
    private fun cancelConnect() {
        // Nothing happens once the connect job has finished handing off to the service, so a
        // connection already started is not reset.
        if (connectJob?.isActive != true) return
        connectJob?.cancel()
        VpnRuntime.update(Connection())
    }
}
