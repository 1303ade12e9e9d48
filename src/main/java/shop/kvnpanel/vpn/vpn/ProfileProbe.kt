/*
 * Measures a server's latency on the IO dispatcher. A native server is probed through the running
 * tunnel, and require throws unless that server is the one connected. Any other server gets a
 * temporary core on a free loopback port with default routing rules, probed through that port as
 * SOCKS. The core is stopped even when the probe fails.
 */
package shop.kvnpanel.vpn.vpn

import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import shop.kvnpanel.vpn.data.RoutingRules
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers

object ProfileProbe {
    suspend fun measure(context: Context, store: SecureStore, server: Server): Long = withContext(Dispatchers.IO) {
        if (server.native) {
            val current = VpnRuntime.connection.value
            require(current.state == ConnectionState.CONNECTED && current.serverId == server.id)
            return@withContext TunnelProbe.native(5_000L)
        }
        CoreEnvironment.initialize(context, store.deviceId())
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val controller = Libv2ray.newCoreController(TunnelCoreCallbacks())
        try {
            controller.startLoop(Servers.coreConfig(server, port, RoutingRules()), 0)
            TunnelProbe.socks(port, 4_000L)
        } finally {
            runCatching { controller.stopLoop() }
        }
    }
}
