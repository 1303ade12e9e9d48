package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.first
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.VpnRuntime

internal suspend fun firstStaleOrOffConnection(model: AppModel, generation: Long): Connection {
    // Suspends until a newer command replaces this generation or the connection is off, then
    // returns that connection.
    return VpnRuntime.connection.first(staleOrOffMatcher(model, generation))
}
