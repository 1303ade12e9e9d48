package shop.kvnpanel.vpn

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.RoutingProfile
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.VpnRuntime

class AppModel(
    application: Application,
    private val store: SecureStore,
    val api: Api,
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(
        AppState(
            favorites = store.favorites(),
            selected = store.setting("selected") ?: "auto",
        )
    )
    val state: StateFlow<AppState> = _state

    private var refreshedAt = 0L

    private suspend fun loadInBackground() {
        if (store.read("cookie").isBlank()) {
            update { it.copy(signedIn = false) }
            return
        }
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
        val cabinet = api.call("/api/cabinet")
        // Stops a cancelled load before the cabinet reply is persisted or published.
        coroutineContext.ensureActive()
        store.write("cabinet", cabinet.toString())
        update {
            val rawDevices = cabinet.optJSONArray("devices")
            it.copy(signedIn = true, cabinet = cabinet, devices = rawDevices ?: JSONArray())
        }
        try {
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
        if (access.optString("kind") == "paid") store.write("freeUsage", "")
        update { it.copy(access = access) }

        val loaded = mutableListOf<Server>()
        val profiles = access.optJSONArray("subscriptions") ?: JSONArray()
        // At most two profile loads share this limiter at once.
        val profileLimiter = Semaphore(2)
        loaded.addAll(supervisorScope {
            val pending = (0 until profiles.length()).map { index ->
                async {
                    loadAccountProfile(profiles.getJSONObject(index), profileLimiter)
                }
            }
            pending.awaitAll().flatten()
        })
        // An empty list is only an error when the account is active and allowed to connect;
        // "can_connect" counts as true when absent.
        if (loaded.isEmpty() && access.optBoolean("active") && access.optBoolean("can_connect", true)) {
            error("Не удалось загрузить сервера. Повторите попытку.")
        }
        val order = buildMap {
            val nodeOrder = access.optJSONArray("node_order") ?: JSONArray()
            for (index in 0 until nodeOrder.length()) put(nodeOrder.optString(index), index)
        }
        // Ids missing from "node_order" give a null key, which sorts first; the sort is stable, so
        // ties keep their load order.
        val freshServers = loaded
            .distinctBy { it.id }
            .sortedBy { order[it.id] }
        refreshedAt = SystemClock.elapsedRealtime()

        val previous = runCatching { JSONArray(store.read("servers")) }.getOrDefault(JSONArray())
        val previousIds = mutableMapOf<String, String>()
        for (i in 0 until previous.length()) {
            val old = runCatching { Server.fromJson(previous.getJSONObject(i)) }.getOrNull()
            if (old != null && !old.native) {
                Servers.parse(old.raw).firstOrNull()?.let { replacement -> previousIds[old.id] = replacement.id }
            }
        }
        store.replaceFavorites(store.favorites().map { previousIds[it] ?: it }.toSet())
        val selected = previousIds[state.value.selected] ?: state.value.selected

        store.write("servers", JSONArray(freshServers.map { it.json() }).toString())
        store.setSetting("accessExpires", access.optString("expires_at"))
        store.setSetting("accessKind", access.optString("kind"))
        if (access.optString("kind") == "free") {
            val usage = JSONObject(access.toString())
            usage.remove("subscriptions")
            store.write("freeUsage", usage.toString())
            val session = access.optString("meter_session")
            val key = "meterTotal.$session"
            // Keeps the larger value so the stored total per meter session never goes back: stored
            // 500 and reported 300 keeps 500.
            val stored = store.setting(key).toLongOrNull() ?: 0L
            store.setSetting(key, max(stored, access.optLong("reported_bytes")).toString())
        } else {
            store.write("freeUsage", "")
        }
        val measurementKind = "profile-v2"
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
        store.setSetting("selected", state.value.selected)
    }

    fun favorite(server: Server) {
        store.favorite(server.id)
        update { it.copy(favorites = store.favorites()) }
    }

    fun select(id: String) {
        store.setSetting("selected", id)
        update { it.copy(selected = id) }
        // Reconnects only while connected, so the new selection takes effect right away.
        if (VpnRuntime.connection.value.state == ConnectionState.CONNECTED) connect()
    }

}
