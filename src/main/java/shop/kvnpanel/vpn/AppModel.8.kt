package shop.kvnpanel.vpn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.ProfileProbe

class AppModel(application: Application) : AndroidViewModel(application) {
    val store = SecureStore(application)
    private var pingJob: Job? = null
    private val singlePingJobs = mutableMapOf<String, Job>()
    private var nativeChecking = false

    fun ping() {
        if (state.value.pinging) {
            // A second call during a full run works as Stop; the finally block then clears the
            // pinging flag.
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
                    async {
                        semaphore.withPermit { measureServer(server) }
                    }
                }
                pingJobs.awaitAll()
                state.value.servers.filter { it.native }.forEach { measureServer(it) }
                update { it.copy(message = "Проверка завершена.") }
            } finally {
                update { it.copy(pinging = false) }
            }
        }
    }

    fun ping(server: Server) {
        if (server.id in state.value.pingingIds || singlePingJobs[server.id]?.isActive == true) return
        // A single native probe is refused during a full run, which probes native servers one at a
        // time.
        if (nativeChecking || server.native && state.value.pinging) {
            message("Дождитесь проверки или нажмите «Стоп».")
            return
        }
        singlePingJobs[server.id] = viewModelScope.launch {
            // Removed in finally, so a cancelled probe does not block later taps.
            try { measureServer(server) } finally { singlePingJobs.remove(server.id) }
        }
    }

    private suspend fun measureServer(server: Server) {
        // A server already being probed is skipped, so a full run and a single tap never probe it
        // twice.
        if (server.id in state.value.pingingIds) return
        update { it.copy(pingingIds = it.pingingIds + server.id) }
        try {
            // A failed or timed-out probe is stored as -1.
            val latency = try {
                if (server.native) nativeProbe(server)
                else ProfileProbe.measure(getApplication(), store, server)
            } catch (timeout: TimeoutCancellationException) {
                -1L
            } catch (error: CancellationException) {
                // TimeoutCancellationException is caught above and becomes -1; any other
                // cancellation, such as Stop, must propagate, or the run could not be cancelled.
                throw error
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "ping/${server.protocol}", error)
                -1L
            }
            update { it.copy(latencies = it.latencies + (server.id to latency)) }
            withContext(Dispatchers.IO) {
                store.setSetting("latency.${server.id}", latency.toString())
                store.setSetting("latencyKind.${server.id}", "profile-v2")
                // The timestamp is written only on success, so it keeps the time of the last good
                // measurement.
                if (latency >= 0) store.setSetting("latencyAt.${server.id}", System.currentTimeMillis().toString())
            }
        } finally {
            update { it.copy(pingingIds = it.pingingIds - server.id) }
        }
    }

}
