/*
 * Handles a new network snapshot by pointing the service at the new network, then either schedules
 * a delayed check of a live tunnel or starts a fresh connection.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import shop.kvnpanel.vpn.data.NetworkSnapshot

/**
 * Reacts to new network snapshots: rebinds the underlying network and either
 * schedules a check of the running tunnel or restarts the connection.
 */
internal class NetworkSnapshotCollector(
    private var revision: Long,
    private val service: KvnVpnService,
    private val scope: CoroutineScope,
) : FlowCollector<NetworkSnapshot> {
    override suspend fun emit(value: NetworkSnapshot) {
        // The revision is stored even while the tunnel is not desired, so that snapshot is never
        // handled later.
        if (value.revision == revision) return
        revision = value.revision
        if (!service.desired) return

        // Any failure here is swallowed so the switch handling below still runs.
        runCatching { service.setUnderlyingNetworks(value.network?.let { arrayOf(it) }) }

        when {
            service.current != null && value.network != null -> {
                // The epoch is captured now, so the check is dropped if the epoch changes during
                // its delay.
                val switchEpoch = service.epoch
                service.scope.launch { service.scheduleSwitchCheck(switchEpoch) }
            }
            service.current == null && value.network != null &&
                (service.connectionJob?.isActive != true) -> {
                // Bumping the epoch invalidates pending epoch-checked work before the counters
                // reset.
                service.epoch += 1
                service.controlFailures = 0
                service.retryRound = 0
                VpnRuntime.update(
                    VpnRuntime.connection.value.copy(
                        state = ConnectionState.RECONNECTING,
                        message = "Подключаемся…",
                    ),
                )
                service.updateNotification("Подключаемся…")
                service.reconnect(userInitiated = true)
            }
        }
    }
}
