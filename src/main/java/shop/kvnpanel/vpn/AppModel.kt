package shop.kvnpanel.vpn

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.NetworkEnvironment
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.vpn.ExternalIp
import shop.kvnpanel.vpn.vpn.VpnRuntime

class AppModel(app: Application) : AndroidViewModel(app) {
    val store = SecureStore(app)
    private val api = Api(store, app)
    /**
     * An unparsable stored cabinet falls back to an empty object instead of failing construction.
     */
    private val mutableState = MutableStateFlow(
        AppState(
            loggedIn = store.read("cookie").isNotBlank(),
            cabinet = runCatching { JSONObject(store.read("cabinet")) }.getOrDefault(JSONObject()),
            favorites = store.favorites(),
            selectedServer = store.setting("selected", "auto")
        )
    )
    val state: StateFlow<AppState> = mutableState.asStateFlow()
    private var refreshJob: Job? = null
    private var statusJob: Job? = null
    private var codeJob: Job? = null
    private var connectJob: Job? = null
    private var telegramJob: Job? = null
    private var pingJob: Job? = null
    private var paymentJob: Job? = null
    private var physicalIpJob: Job? = null
    private var loggingOut = false
    private var commandGeneration = 0L

    private var nativeChecking = false
    private var refreshedAt = 0L
    private var statusCheckedAt = 0L
    private var contentCheckedAt = 0L
    private var updateCheckedAt = 0L
    private val singlePingJobs = mutableMapOf<String, Job>()
    private val nativeProbeLock = Mutex()
    private val mutableNotices = MutableStateFlow<List<JSONObject>>(emptyList())
    val notices = mutableNotices.asStateFlow()

    init {
        NetworkEnvironment.start(app)
        physicalIpJob = viewModelScope.launch { ExternalIp.refreshPhysical(getApplication()) }
        viewModelScope.launch {
            var revision = NetworkEnvironment.state.value.revision
            NetworkEnvironment.state.collect { environment ->
                val changed = environment.revision > revision
                revision = environment.revision
                if (changed) {
                    pingJob?.cancel()
                    singlePingJobs.values.forEach(Job::cancel)
                    // Holding the lock keeps the cache clearing and the probe for one revision
                    // from interleaving with another probe that takes this lock.
                    nativeProbeLock.withLock {
                        val expected = environment.revision
                        update { state ->
                            val physical = ExternalIp.physicalFor(expected)
                            state.copy(
                                servers = state.servers?.let { PingManager.clearCache(it, physical) },
                                lastServers = state.lastServers?.let { PingManager.clearCache(it, physical) }
                            )
                        }
                        val targets = state.value.servers?.forNative().orEmpty()
                        singlePingJobs.clear()
                        // Another change may have arrived while waiting for the lock; probing only
                        // for the still-current revision keeps old results from being written.
                        if (NetworkEnvironment.state.value.revision == expected) {
                            PingManager.probe(app, targets, expected) { server, result ->
                                updateServerPing(server, result, expected)
                            }
                        }
                    }
                }
                // Runs on every emission, including the initial replay, so content and servers
                // also load on start.
                refresh()
                refreshContent(true)
                revealServersWhenReady(environment.revision)
            }
        }
        refresh()
        refreshContent(force = true)
        runCatching { JSONObject(store.read("telegramLoginPending")) }.getOrNull()?.let { pending ->
            telegramJob = viewModelScope.launch { awaitTelegramLogin(pending) }
        }
        viewModelScope.launch {
            VpnRuntime.connection.map { it }.distinctUntilChanged().collect { connection ->
                update { state ->
                    state.copy(
                        servers = if (connection.connected) {
                            // While connected, the last server list is shown unless it is missing
                            // or empty.
                            state.lastServers?.takeIf { it.length() > 0 } ?: state.servers
                        } else {
                            state.servers
                        }?.let {
                            PingManager.clearCache(it, ExternalIp.visibleAddress())
                        },
                        serverUnavailable = connection.serverUnavailable,
                        message = if (connection.serverUnavailable) "Сервер недоступен. Выберите другую локацию." else state.message
                    )
                }
                // Read after update so the lookups below see the cleared caches.
                val account = state.value
                if (connection.connected) {
                    revealServersWhenReady(NetworkEnvironment.state.value.revision)
                }
                val server = when {
                    connection.serverUnavailable -> account.servers?.objects()
                        ?.firstOrNull { it.optString("id") == connection.nodeId }?.let {
                            // A ping and load of -1 mark the node as unreachable.
                            it.put("ping", -1).put("loadMs", -1)
                        }
                    connection.connected -> account.lastServers.forNative()?.firstOrNull { it.optString("id") == connection.nodeId }
                        ?.let {
                            it.put("ping", connection.ping).put("loadMs", connection.loadMs)
                                .put("pingOffline", connection.ping < 0)
                        }
                    else -> null
                }
                server?.let { updateServerPing(it) }
            }
        }
        viewModelScope.launch {
            // collectLatest cancels the previous handler when visibility flips before it finishes.
            AppVisibility.visible.collectLatest { visible ->
                pingJob?.cancel()
                pingJob = null
                singlePingJobs.values.forEach(Job::cancel)
                singlePingJobs.clear()
                if (visible) {
                    // When connected, the connection collector already reveals the servers.
                    if (!VpnRuntime.connection.value.connected) {
                        revealServersWhenReady(NetworkEnvironment.state.value.revision)
                    }
                } else {
                    cancelConnect()
                }
            }
        }
    }

    private val mutableCodeLogin = MutableStateFlow<CodeLogin?>(null)
    val codeLogin: StateFlow<CodeLogin?> = mutableCodeLogin.asStateFlow()

    fun refreshContent(force: Boolean = false) {
        AppUpdates.remindIfDue(getApplication())
        val checkedAt = SystemClock.elapsedRealtime()
        // Unforced calls within 60 seconds of the last check do nothing.
        if (!force && checkedAt - contentCheckedAt < 60_000L) return
        contentCheckedAt = checkedAt
        // The update check runs on the first call, then at most once an hour (3,600,000 ms).
        if (updateCheckedAt == 0L || checkedAt - updateCheckedAt >= 3_600_000L) {
            updateCheckedAt = checkedAt
            viewModelScope.launch { AppUpdates.check(getApplication()) }
        }
        if (store.read("cookie").isBlank()) return
        viewModelScope.launch {
            val cookie = store.read("cookie")
            try {
                val response = api.call("/api/mobile/announcements") as JSONObject
                val items = response.getJSONArray("items")
                // Drop the result if the account changed while it was loading.
                if (cookie != store.read("cookie")) return@launch
                mutableNotices.value = (0 until items.length()).map(items::getJSONObject).filter {
                    // A notice stays hidden only while its dismissed revision matches; a new
                    // revision shows it again.
                    store.setting("notice." + it.optString("id")) != it.optString("revision")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    fun dismissNotice(value: JSONObject) {
        store.setSetting("notice." + value.optString("id"), value.optString("revision"))
        mutableNotices.value = mutableNotices.value.filterNot { it.optString("id") == value.optString("id") }
    }

    /**
     * Retries until compareAndSet succeeds, so the block can run more than once when updates race
     * and must only derive the new state from the one passed in.
     */
    private fun update(block: (AppState) -> AppState) {
        while (true) {
            val current = mutableState.value
            val next = block(current)
            if (mutableState.compareAndSet(current, next)) return
        }
    }

    fun clearMessage() = update { it.copy(message = "") }
}
