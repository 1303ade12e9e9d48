package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.first
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.VpnRuntime

internal suspend fun firstNativeConnection(model: AppModel, generation: Long): Connection {
    // Suspends until the connection flow emits one matching this model and generation, then
    // returns it.
    return VpnRuntime.connection.first(nativeConnectionMatcher(model, generation))
}
