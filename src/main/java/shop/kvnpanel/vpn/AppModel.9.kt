package shop.kvnpanel.vpn

import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.KvnVpnService
import shop.kvnpanel.vpn.vpn.ProfileProbe
import shop.kvnpanel.vpn.vpn.VpnRuntime

// Excerpt: this file shows part of the AppModel class, the native ping probe that
// measures a server, waits for the VPN service check and restores the previous connection.
// Members used here and declared elsewhere in the class:
//   fun getState(): StateFlow<AppState>
//   fun message(value: String)
class AppModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureStore(application)
    private var nativeChecking = false
    private var commandGeneration = 0L
    // Serializes native probes against each other.
    private val nativeProbeLock = Mutex()
    private val singlePingJobs = mutableMapOf<String, Job>()

    private suspend fun nativeProbe(server: Server): Long =
        // One measurement may use the foreground service at a time.
        nativeProbeLock.withLock {
            val application = getApplication<Application>()
            // This snapshot is taken before the check starts, and the finally block restores the
            // tunnel to it.
            val requested = VpnRuntime.connection.value
            if (requested.state == ConnectionState.CONNECTED &&
                requested.serverId == server.id
            ) {
                // When already connected to this server, it measures over the live tunnel with no
                // stop or restart.
                return@withLock ProfileProbe.measure(application, store, server)
            }
            val liveBusy = setOf(
                ConnectionState.CONNECTING,
                ConnectionState.RECONNECTING,
            )
            if (requested.state in liveBusy) {
                message("Дождитесь подключения и повторите проверку.")
                // -2 means no measurement was made.
                return@withLock -2L
            }
            // A non-null result means VPN permission has not been granted.
            if (VpnService.prepare(application) != null) {
                message("Сначала разрешите VPN кнопкой «Подключить».")
                return@withLock -2L
            }
            val generation = commandGeneration
            // A fresh token per check goes both to the service and to awaitNativeCheck.
            val token = UUID.randomUUID().toString()
            nativeChecking = true
            try {
                // Our own job is excluded because joining it from inside itself would never
                // finish.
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
                withTimeout(17_000) { awaitNativeCheck(token) }
            } finally {
                // Put the tunnel back into the state it had before the check,
                // unless a newer command has been issued meanwhile.
                withContext(NonCancellable) {
                    // NonCancellable lets the restore run even after the 17 s timeout or caller
                    // cancellation. A newer command changes commandGeneration, and the check then
                    // leaves the tunnel alone.
                    if (commandGeneration != generation) return@withContext
                    if (requested.state == ConnectionState.CONNECTED) {
                        runCatching {
                            ContextCompat.startForegroundService(
                                application,
                                Intent(application, KvnVpnService::class.java)
                                    .setAction("kvn.connect")
                                    .putExtra("server", requested.serverId),
                            )
                        }.onFailure { Diagnostics.record(application, "ping/restore", it) }
                        // Waiting for the reconnect still runs after a failed start, and gives up
                        // silently after 18 s.
                        withTimeoutOrNull(18_000) {
                            reconnectAfterProbe(generation, requested)
                        }
                    } else {
                        // Any previous state other than connected ends with the service stopped.
                        runCatching {
                            application.startService(
                                Intent(application, KvnVpnService::class.java)
                                    .setAction("kvn.stop"),
                            )
                        }
                        withTimeoutOrNull(5_000) { stopAfterProbe(generation) }
                    }
                }
                nativeChecking = false
            }
        }
}
