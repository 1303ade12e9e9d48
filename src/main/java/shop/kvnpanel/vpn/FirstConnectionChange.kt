package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.first
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.VpnRuntime

// Waits until a newer command supersedes this one, the previous server is connected again, or an error occurs.
internal suspend fun AppModel.firstConnectionChange(generation: Long, previous: Connection): Connection =
    VpnRuntime.connection.first { current ->
        commandGeneration != generation ||
            current.state == ConnectionState.CONNECTED && current.serverId == previous.serverId ||
            current.state == ConnectionState.ERROR
    }
