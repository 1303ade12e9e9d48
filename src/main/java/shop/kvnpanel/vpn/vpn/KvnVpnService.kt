/*
 * Runs the tunnel from start intents. onStartCommand stops it, reports protection status, or
 * connects. reconnect launches establish, which tries each candidate server with Xray or
 * AmneziaWG, probes it, and on success starts keep (health probes) and sample (rates, meter, stall
 * detection). epoch is the shared generation counter: stop, revoke, fail and every reconnect bump
 * it, and each loop or delayed retry compares it with the epoch it captured to quit once a newer
 * command exists. desired says whether a tunnel is still wanted, and teardown releases the engines
 * and the interface before each attempt and on shutdown.
 */
package shop.kvnpanel.vpn.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.R
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.ControlRoute
import shop.kvnpanel.vpn.data.NetworkEnvironment
import shop.kvnpanel.vpn.data.RoutingRules
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers

/**
 * Connects, keeps and stops the tunnel (Xray core or the AmneziaWG worker), measures native servers
 * for `kvn.check` and reports the Kill Switch status; everything goes out through VpnRuntime.
 */
class KvnVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + ServiceExceptionHandler(this))
    private val store by lazy { SecureStore(this) }
    private val meter by lazy { DailyMeter(store) }
    /**
     * Cleared by stop, revoke and fail. reconnect and keep stop working once it is false.
     */
    internal var desired = false
    internal var epoch = 0L
    internal var current: Server? = null
    internal var connectionJob: Job? = null
    internal var controlFailures = 0
    /**
     * Reset by user-started connects. establish allows at most 3 automatic retry rounds.
     */
    internal var retryRound = 0
    /**
     * 0 means no check has been requested yet.
     */
    internal var requestedCheckAt = 0L
    internal val checkRequest = MutableStateFlow(false)
    private var stopJob: Job? = null
    private var sampling: Job? = null
    private var core: CoreController? = null
    private var tags = emptyList<String>()
    private var awg: AwgClient? = null
    private var tun: ParcelFileDescriptor? = null
    // The server asked for by the last start (`server` extra) and the token of a native check.
    private var target: String? = null
    private var token: String? = null
    /**
     * Server id to last failure time, given to ConnectionPolicy and cleared when that server
     * connects.
     */
    private val failedAt = HashMap<String, Long>()

    override fun onCreate() {
        super.onCreate()
        NetworkEnvironment.start(this)
        val revision = NetworkEnvironment.state.value.revision
        scope.launch { NetworkEnvironment.state.collect(NetworkSnapshotCollector(revision, this@KvnVpnService, scope)) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "kvn.stop" -> stop()
            "kvn.protection" -> {
                // Always-on and lockdown can be read from API 29 on.
                val known = Build.VERSION.SDK_INT >= 29
                // Below API 29 every field is false.
                VpnRuntime.protection.value = ProtectionStatus(known, known && isAlwaysOn, known && isLockdownEnabled)
                // A start made only to report the status stops the service again unless a tunnel
                // is wanted.
                if (!desired) stopSelf()
            }
            else -> {
                // A connect the user starts turns autoconnect on; BootReceiver only sends it when on.
                if (intent?.action == "kvn.connect") store.setSetting("autoconnect", "true")
                target = intent?.getStringExtra("server")
                token = intent?.getStringExtra("token")
                desired = true
                updateNotification("Подключаемся…")
                // forceRestart makes a running attempt give way to this one.
                reconnect(userInitiated = true, forceRestart = true)
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        desired = false
        // Bumping epoch makes keep and pending retries stop, as their captured epochs no longer
        // match.
        epoch += 1
        val previous = connectionJob?.apply { cancel() }
        scope.launch { revokeShutdown(previous) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun stop() {
        desired = false
        // The reset at the end is published only if no later reconnect has bumped epoch in the
        // meantime.
        val stopEpoch = ++epoch
        val previous = connectionJob?.apply { cancel() }
        // Chaining on the previous stop lets two stops in a row finish in order.
        val previousStop = stopJob
        stopJob = scope.launch {
            stopAfterPrevious(previousStop, previous, stopEpoch)
            if (epoch == stopEpoch) VpnRuntime.update(Connection())
        }
    }

    internal fun reconnect(userInitiated: Boolean = false, forceRestart: Boolean = false) {
        // Returns when no tunnel is wanted, or when an attempt is already running and no restart
        // is forced.
        if (!desired || !forceRestart && connectionJob?.isActive == true) return
        if (userInitiated) retryRound = 0
        val previous = connectionJob
        val previousStop = stopJob
        val requestEpoch = ++epoch
        connectionJob = scope.launch {
            // Waiting for the previous attempt and any pending stop keeps two engines or teardowns
            // from running at once.
            previous?.cancelAndJoin()
            previousStop?.join()
            establish(requestEpoch, userInitiated)
        }
    }

    private suspend fun establish(requestEpoch: Long, userInitiated: Boolean) {
        // A reconnect the user did not ask for waits for a network.
        awaitWake(NetworkEnvironment.state.map { wakeEither(userInitiated, it.network != null) })
        // Clears whatever an earlier attempt left behind before starting a new engine.
        teardown()
        val rules = RoutingRules.load(store)
        // A missing or unreadable list gives no candidates, so the loop is skipped and the attempt
        // fails with "Нет доступных серверов.".
        val servers = runCatching {
            JSONArray(store.read("servers")).let { list -> List(list.length()) { Server.fromJson(list.getJSONObject(it)) } }
        }.getOrDefault(emptyList())
        val checkToken = token
        // A native check tries only the requested server, and only if it is native. Otherwise
        // ConnectionPolicy orders the candidates, treating negative stored latencies as unknown.
        val candidates = if (checkToken != null) servers.filter { it.id == target && it.native } else ConnectionPolicy.candidates(
            servers, target ?: store.setting("selected", "auto"), store.setting("failover", "true") == "true",
            store.setting("lastServer"), rules.hasAddressRules, System.currentTimeMillis(),
            { id -> store.setting("latency.$id").toLongOrNull()?.takeIf { it >= 0 } }, { failedAt[it] ?: 0L }, store.favorites(),
        )
        var failure: Throwable = IllegalStateException("Нет доступных серверов.")
        for (server in candidates) {
            // A cancelled attempt stops before starting another engine.
            currentCoroutineContext().ensureActive()
            VpnRuntime.update(Connection(ConnectionState.CONNECTING, server.id, server.displayName, "Подключаемся…"))
            val latency = try {
                if (server.native) startAwg(server, rules) else startXray(server, rules)
                probe(server)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a superseded attempt ends instead of counting as a
                // server failure.
                throw error
            } catch (error: Exception) {
                failure = error
                failedAt[server.id] = System.currentTimeMillis()
                Diagnostics.record(this, "connect/${server.protocol}", error)
                // Releases the failed server's engine before the next candidate starts.
                teardown()
                continue
            }
            currentCoroutineContext().ensureActive()
            // The Xray tunnel carries the control host through its kvn-control inbound.
            if (!server.native) ControlRoute.activate()
            current = server
            failedAt.remove(server.id)
            store.setSetting("lastServer", server.id)
            VpnRuntime.update(Connection(ConnectionState.CONNECTED, server.id, server.displayName, "Подключено", latency, countryName = server.countryName, countryFlag = server.countryFlag))
            updateNotification("Подключено: ${server.displayName}")
            // A native check reports success with the measured latency.
            checkToken?.let { VpnRuntime.profileCheck.value = ProfileCheck(it, server.id, true, latency) }
            // These jobs run on the service scope, not the connection job. They use requestEpoch
            // to tell when they are out of date.
            scope.launch { refreshExternalIp(server, requestEpoch) }
            awg?.let { client -> scope.launch { client.terminated.await(); reconnectAfterDelay(requestEpoch) } }
            // keep is a child of sampling, so cancelling sampling in teardown stops the health
            // checks too.
            sampling = scope.launch { launch { keep(server, requestEpoch) }; sample() }
            return
        }
        // A native check that found no working server reports -1.
        checkToken?.let { VpnRuntime.profileCheck.value = ProfileCheck(it, target.orEmpty(), true, -1L) }
        // A tunnel that was up retries a few rounds; a first connect stops with the error.
        if (retryRound < 3 && VpnRuntime.connection.value.connectedAt > 0) {
            retryRound += 1
            VpnRuntime.update(VpnRuntime.connection.value.copy(state = ConnectionState.RECONNECTING, message = "Переподключаемся…"))
            updateNotification("Переподключаемся…")
            scope.launch { reconnectAfterWait(retryRound * 5_000L, requestEpoch) }
        } else {
            fail(failure.message ?: "Не удалось подключиться.")
        }
    }

    private fun startXray(server: Server, rules: RoutingRules) {
        CoreEnvironment.initialize(this, store.deviceId())
        val config = Servers.coreConfig(server, 10808, rules, ControlRoute.PORT)
        val builder = Builder().setSession(server.displayName).setMtu(1500)
            .addAddress("10.10.14.1", 30).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        rules.applyApps(builder, packageName, false)
        // establish gives null if the app is not prepared for VPN or has been revoked.
        val descriptor = builder.establish() ?: error("Android не выдал VPN-интерфейс.")
        // Stored at once so teardown closes the interface if the core fails to start.
        tun = descriptor
        val outbounds = JSONObject(config).getJSONArray("outbounds")
        // The outbound tags name the counters that sample adds up.
        tags = List(outbounds.length()) { outbounds.getJSONObject(it).optString("tag") }
        // core is stored before startLoop, so teardown can stop it even if startLoop throws.
        Libv2ray.newCoreController(TunnelCoreCallbacks()).also { core = it }.startLoop(config, descriptor.fd)
    }

    private suspend fun startAwg(server: Server, rules: RoutingRules) {
        val config = AwgConfig(server.nativeRaw)
        val settings = config.userspace()
        val builder = Builder().setSession(server.displayName)
        config.configure(builder)
        rules.applyApps(builder, packageName, true)
        // The worker takes the descriptor over.
        val descriptor = builder.establish() ?: error("Android не выдал VPN-интерфейс.")
        // awg is stored before start, so teardown closes it if start fails.
        AwgClient(this).also { awg = it }.start(descriptor, settings)
    }

    // Xray goes through its health inbound (always routed to the VPN), AmneziaWG through the tunnel.
    private suspend fun probe(server: Server) = if (server.native) TunnelProbe.native() else TunnelProbe.socks(10809)

    private suspend fun keep(server: Server, requestEpoch: Long) {
        while (desired && epoch == requestEpoch) {
            // Waits up to HEALTH_INTERVAL, or less when requestCheck raises the flag.
            withTimeoutOrNull(PowerPolicy.HEALTH_INTERVAL) { awaitCheckRequest() }
            checkRequest.value = false
            runCatching { probe(server) }
                .onSuccess { latency -> VpnRuntime.update(VpnRuntime.connection.value.copy(latency = latency)) }
                .onFailure { return failTrafficRecheck(requestEpoch) }
        }
    }

    // Rates, the daily meter and stall detection from the engine's byte counters.
    private suspend fun sample() {
        meter.resetEngine()
        var last = 0L to 0L
        var lastAt = SystemClock.elapsedRealtime()
        var window = last to lastAt
        while (true) {
            delay(PowerPolicy.sampleInterval(AppVisibility.visible.value))
            // Xray's counter readings are added onto the previous values, so for both engines now
            // is used as a running total of download and upload bytes.
            val now = awg?.stats() ?: core!!.let { core ->
                last.first + tags.sumOf { core.queryStats(it, "downlink") } to last.second + tags.sumOf { core.queryStats(it, "uplink") }
            }
            val at = SystemClock.elapsedRealtime()
            // At least 1 ms, so the rate never divides by zero.
            val span = (at - lastAt).coerceAtLeast(1)
            // For example, 500,000 new download bytes over 2,000 ms gives 250,000 B/s.
            VpnRuntime.rates.value = TransferRate((now.first - last.first) * 1_000 / span, (now.second - last.second) * 1_000 / span)
            // Upload with no download over the stall window asks for a health check.
            if (at - window.second >= PowerPolicy.STALL_WINDOW) {
                // A stall is download unchanged over the whole window while upload grew by at
                // least STALL_TX_BYTES.
                if (now.first == window.first.first && now.second - window.first.second >= PowerPolicy.STALL_TX_BYTES) requestCheck()
                window = now to at
            }
            last = now
            lastAt = at
            try {
                meter.tick(now.first + now.second, true)
            } catch (error: ApiException) {
                // fail runs in a new coroutine because its teardown cancels and joins sampling,
                // which this loop is part of.
                scope.launch { fail(error.message.orEmpty()) }
                return
            }
        }
    }

    internal fun requestCheck() {
        val now = SystemClock.elapsedRealtime()
        // Requests closer together than REQUESTED_CHECK_GAP are dropped.
        if (requestedCheckAt > 0L && now - requestedCheckAt < PowerPolicy.REQUESTED_CHECK_GAP) return
        requestedCheckAt = now
        checkRequest.value = true
    }

    private suspend fun fail(message: String) {
        desired = false
        epoch += 1
        // Shuts down before publishing ERROR, so the UI sees the error only after the engines are
        // released.
        shutdown()
        VpnRuntime.update(Connection(ConnectionState.ERROR, message = message))
        stopSelf()
    }

    internal suspend fun shutdown() {
        teardown()
        // Also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private suspend fun teardown() {
        sampling?.cancel()
        // Joining lets sample stop reading counters before the core is stopped below.
        joinSampling(sampling)
        sampling = null
        current = null
        ControlRoute.clear()
        // Each close is wrapped on its own, so one failure does not skip the rest.
        runCatching { core?.stopLoop() }
        core = null
        runCatching { awg?.close() }
        awg = null
        runCatching { tun?.close() }
        tun = null
        VpnRuntime.rates.value = TransferRate()
        // Only the tunnel's external IP is cleared; the physical IP stays.
        VpnRuntime.addresses.update { it.copy(externalIp = "") }
    }

    internal fun updateNotification(text: String) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("vpn", NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build(),
        )
        // The icon follows the state already published, so callers update VpnRuntime before
        // calling this.
        val connected = VpnRuntime.connection.value.state == ConnectionState.CONNECTED
        // Reusing id 1 replaces the notification instead of adding another one.
        startForeground(
            1,
            NotificationCompat.Builder(this, "vpn")
                .setSmallIcon(if (connected) R.drawable.ic_vpn_connected else R.drawable.ic_vpn)
                .setContentTitle("КВН").setContentText(text).setOngoing(true)
                .build(),
        )
    }
}
