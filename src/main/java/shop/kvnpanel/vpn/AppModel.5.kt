package shop.kvnpanel.vpn

import android.app.Application
import android.net.VpnService
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.VpnRuntime

class AppModel(application: Application) : AndroidViewModel(application) {
    val store = SecureStore(application)
    private val api = Api(store)
    val state: StateFlow<AppState> = MutableStateFlow(AppState())

    private var refreshJob: Job? = null
    private var statusJob: Job? = null
    private var refreshedAt = 0L
    private var statusCheckedAt = 0L

    fun refreshIfNeeded() {
        val now = SystemClock.elapsedRealtime()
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
                val access = api.mobileAccess(false) as JSONObject
                // refresh() cancels this job, so stop here rather than overwrite state that a full
                // reload is about to replace.
                ensureActive()
                // The cookie may change during the request through logout or a new login, so
                // results from the old session are dropped.
                if (session != store.read("cookie")) return@launch
                val current = state.value.access
                val changed = access.optString("kind") != current.optString("kind") ||
                    access.optString("expires_at") != current.optString("expires_at") ||
                    access.optString("catalog_revision") != current.optString("catalog_revision")
                store.setSetting("accessKind", access.optString("kind"))
                store.setSetting("accessExpires", access.optString("expires_at"))
                // Usage is kept only for free access and is cleared for any other kind.
                store.write("freeUsage", if (access.optString("kind") == "free") access.toString() else "")
                update { it.copy(access = access) }
                // A different kind, expiry or catalog revision means the server list may be stale.
                if (changed) refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                if (error.status == 401 && session == store.read("cookie")) {
                    update { it.copy(authenticated = false, servers = emptyList()) }
                }
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "access/status", error)
            }
        }
    }

    fun refresh() {
        if (refreshJob?.isActive == true) return
        // The status check and a full reload both write access state, so only the reload is kept.
        statusJob?.cancel()
        refreshJob = viewModelScope.launch {
            val session = store.read("cookie")
            update { it.copy(loading = true, message = "") }
            try {
                load()
                // Autoconnect runs only when VPN permission is already granted, the VPN is off,
                // and access does not forbid it (allowed when the flag is absent).
                if (store.setting("autoconnect") == "true" && state.value.authenticated &&
                    state.value.access.optBoolean("can_connect", true) &&
                    VpnRuntime.connection.value.state == ConnectionState.OFF &&
                    VpnService.prepare(getApplication()) == null
                ) {
                    connect()
                }
            } catch (error: ApiException) {
                if (error.status == 401 && error.code == "unauthorized" && session == store.read("cookie")) {
                    update { it.copy(authenticated = false, servers = emptyList()) }
                } else {
                    message(error.message ?: "")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "refresh", error)
                // No error message is shown while a connection attempt is in progress.
                if (VpnRuntime.connection.value.state !in setOf(ConnectionState.CONNECTING, ConnectionState.RECONNECTING)) {
                    message("Не удалось обновить данные. Повторите попытку.")
                }
            } finally {
                // The loading flag is cleared on success, failure and cancellation.
                update { it.copy(loading = false) }
            }
        }
    }

    private suspend fun load() {
        withContext(Dispatchers.IO) { loadInBackground() }
    }
}
