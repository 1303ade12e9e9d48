/*
 * Tracks the device's non-VPN networks that have internet access and publishes the one it prefers
 * as a NetworkSnapshot. start registers one ConnectivityManager callback. Its handlers update the
 * links map while holding this object's lock, then call changed, which restarts a 400 ms debounce
 * job. When the job runs, it picks a network and builds a signature string from it. Only if that
 * string differs from the previous one does it notify HttpTraffic and emit a snapshot with the
 * revision increased by one.
 */
package shop.kvnpanel.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object NetworkEnvironment {
    /**
     * Per-network record. dns holds the joined DNS server addresses plus "|" and the interface
     * name, and stays empty until link properties arrive.
     */
    private data class Link(
        val network: Network,
        val validated: Boolean,
        val transport: String,
        val dns: String = "",
        val blocked: Boolean = false,
    )

    /**
     * The SupervisorJob means a cancelled or failed debounce job does not cancel the scope for the
     * jobs that follow.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every read and write of this map happens while holding the NetworkEnvironment lock.
     */
    private val links = LinkedHashMap<Network, Link>()
    private val mutable = MutableStateFlow(NetworkSnapshot())

    val state: StateFlow<NetworkSnapshot> = mutable.asStateFlow()

    private var started = false
    /**
     * Identity string of the last published selection, or "none"; it is compared to suppress
     * duplicate snapshots.
     */
    private var signature = ""
    private var pending: Job? = null

    @Synchronized
    fun start(context: Context) {
        // Repeated calls register only one callback, because started is set under the same lock
        // once registration is done.
        if (started) return
        val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    synchronized(NetworkEnvironment) {
                        // A tracked network can lose NOT_VPN or INTERNET later, so it is removed
                        // instead of being kept with stale data.
                        if (
                            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ) {
                            links.remove(network)
                        } else {
                            // DNS and blocked state come from other callbacks, so they are carried
                            // over when capabilities are refreshed.
                            val previous = links[network]
                            links[network] = Link(
                                network = network,
                                validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                                transport = when {
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                                    else -> "other"
                                },
                                dns = previous?.dns.orEmpty(),
                                blocked = previous?.blocked ?: false,
                            )
                        }
                        changed()
                    }
                }

                override fun onLinkPropertiesChanged(
                    network: Network,
                    properties: LinkProperties,
                ) {
                    synchronized(NetworkEnvironment) {
                        val previous = links[network]
                        // Properties for a network not yet in the map are dropped, but changed
                        // still runs.
                        if (previous != null) {
                            links[network] = previous.copy(
                                dns = properties.dnsServers.joinToString { it.hostAddress.orEmpty() } +
                                    "|" + properties.interfaceName,
                            )
                        }
                        changed()
                    }
                }

                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    synchronized(NetworkEnvironment) {
                        val previous = links[network]
                        // Blocked networks stay in the map but are filtered out during selection.
                        if (previous != null) {
                            links[network] = previous.copy(blocked = blocked)
                        }
                        changed()
                    }
                }

                override fun onLost(network: Network) {
                    synchronized(NetworkEnvironment) {
                        links.remove(network)
                        changed()
                    }
                }
            },
        )
        started = true
    }

    @Synchronized
    private fun changed() {
        // Each call cancels the previous wait, so a burst of callbacks within 400 ms leads to a
        // single selection.
        pending?.cancel()
        pending = scope.launch {
            // Debounce bursts of callbacks before picking the active network.
            delay(400)
            // Runs on an IO thread, so it takes the callbacks' lock before reading links. Example:
            // a validated mobile link beats an unvalidated Wi-Fi link, and between two validated
            // links Wi-Fi wins. Ties keep map insertion order because the sort is stable.
            synchronized(NetworkEnvironment) {
                // Prefer validated networks, then Wi-Fi over other transports.
                val selected = links.values
                    .filter { !it.blocked }
                    .sortedWith(
                        compareByDescending<Link> { it.validated }
                            .thenBy { if (it.transport == "Wi-Fi") 0 else 1 },
                    )
                    .firstOrNull()
                // Because the signature includes DNS, a change to DNS or the interface alone still
                // publishes a new revision, even though the snapshot has no DNS field.
                val next = selected?.let {
                    "${it.network.networkHandle}:${it.validated}:${it.transport}:${it.dns}"
                } ?: "none"
                // An equal signature means nothing changed, so there is no notification and no
                // revision bump.
                if (next != signature) {
                    signature = next
                    HttpTraffic.networkChanged()
                    // Revision starts at 0 and rises by one for each published change, so the
                    // first selection yields 1.
                    mutable.value = NetworkSnapshot(
                        revision = mutable.value.revision + 1,
                        network = selected?.network,
                        transport = selected?.transport ?: "none",
                        validated = selected?.validated ?: false,
                    )
                }
            }
        }
    }

    /**
     * Formats the latest published snapshot for logging, for example "physical=Wi-Fi
     * validated=true generation=3".
     */
    fun describe(): String {
        val value = state.value
        return "physical=${value.transport} validated=${value.validated} generation=${value.revision}"
    }
}
