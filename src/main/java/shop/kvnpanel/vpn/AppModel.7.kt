package shop.kvnpanel.vpn

import android.app.Application
import android.content.Intent
import android.webkit.ValueCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.KvnVpnService
import shop.kvnpanel.vpn.vpn.VpnRuntime

class AppModel(application: Application) : AndroidViewModel(application) {
    val store = SecureStore(application.applicationContext)
    private val api = Api(store)
    private val mutable = MutableStateFlow(AppState(favorites = store.favorites()))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    private val mutableNotices = MutableStateFlow<List<JSONObject>>(emptyList())
    private var paymentJob: Job? = null
    private var telegramJob: Job? = null
    private var refreshJob: Job? = null
    private var statusJob: Job? = null
    private var pingJob: Job? = null
    private val singlePingJobs = mutableMapOf<String, Job>()
    private var connectJob: Job? = null

    // Bumped by every connect/disconnect so a running connect attempt can tell it was superseded.
    private var commandGeneration: Long = 0
    private var loggingOut = false

    fun disconnect() {
        store.setSetting("autoconnect", "false")
        commandGeneration += 1
        connectJob?.cancel()
        pingJob?.cancel()
        singlePingJobs.values.toList().forEach { it.cancel() }
        VpnRuntime.update(Connection())
        // Starting the service can throw, for example while the app is in the background, so the
        // failure is recorded instead of crashing.
        runCatching {
            getApplication<Application>().startService(
                Intent(getApplication(), KvnVpnService::class.java).setAction("kvn.stop")
            )
        }.onFailure {
            Diagnostics.record(getApplication(), "disconnect", it)
        }
    }
    fun logout() {
        // Drops repeated taps while a logout is running; the finally block clears the flag on
        // success, failure or cancellation.
        if (loggingOut) return
        loggingOut = true
        refreshJob?.cancel(); refreshJob = null
        statusJob?.cancel(); statusJob = null
        viewModelScope.launch {
            update { it.copy(loading = true) }
            try {
                api.call("/api/mobile/logout", org.json.JSONObject().put("device_id", store.deviceId()))
                mutableNotices.value = emptyList()
                paymentJob?.cancel(); telegramJob?.cancel()
                disconnect()
                listOf("cookie", "cabinet", "servers", "freeUsage", "routingDefaults", "deviceAccess", "telegramLoginPending")
                    .forEach { store.write(it, "") }
                store.setSetting("selected", "auto")
                store.setSetting("accessKind", "")
                store.setSetting("accessExpires", "")
                // Suspends until the cookie store confirms the expired cookie is written, so the
                // flush below persists the removal.
                suspendCancellableCoroutine<Unit> { continuation ->
                    android.webkit.CookieManager.getInstance().setCookie(
                        "https://cabinet.example",
                        "cabinet_sess=; Max-Age=0; Path=/; Secure; HttpOnly",
                        ValueCallback { continuation.resume(Unit) }
                    )
                }
                android.webkit.CookieManager.getInstance().flush()
                // Resets all state except favorites, which are reread from the store and survive
                // logout.
                mutable.value = AppState(favorites = store.favorites())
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
    /**
     * Every call takes a new generation, so a slower earlier attempt can see it was superseded and
     * leave the shared connection state alone.
     */
    fun connect() {
        val generation = ++commandGeneration
        connectJob?.cancel()
        pingJob?.cancel()
        singlePingJobs.values.toList().forEach { it.cancel() }
        VpnRuntime.update(Connection(ConnectionState.CONNECTING, stage = "Подключаемся…"))
        connectJob = viewModelScope.launch {
            try {
                if (state.value.servers.isEmpty()) {
                    refresh()
                    // Waits up to 45 s for refresh() to publish a non-empty server list; if none
                    // arrives, the timeout clause reports the error.
                    withTimeout(45_000) { state.map { it.servers }.filter { it.isNotEmpty() }.first() }
                }
                ensureActive()
                // A disconnect or newer connect during the wait bumps the counter; this stale
                // attempt then exits without starting the service.
                if (generation != commandGeneration) return@launch
                if (!state.value.authenticated) error("Войдите в аккаунт, чтобы подключиться.")
                if (state.value.servers.isEmpty()) error("Не удалось загрузить сервера. Обновите список и повторите.")
                ContextCompat.startForegroundService(
                    getApplication(),
                    Intent(getApplication(), KvnVpnService::class.java).setAction("kvn.connect")
                )
            } catch (_: TimeoutCancellationException) {
                // The error is shown only if no later connect or disconnect has taken over.
                if (generation == commandGeneration) {
                    VpnRuntime.update(Connection(
                        ConnectionState.ERROR,
                        stage = "Не удалось загрузить сервера. Повторите подключение.",
                    ))
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Diagnostics.record(getApplication(), "connect/start", exception)
                if (generation == commandGeneration) {
                    VpnRuntime.update(Connection(
                        ConnectionState.ERROR,
                        stage = "Не удалось начать подключение. Повторите попытку.",
                    ))
                }
            }
        }
    }
}
