/*
 * Maps a flow of connections to whether each one is CONNECTED.
 */
package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState

private val Flow<Connection>.connected: Flow<Boolean>
    get() = map { it.state == ConnectionState.CONNECTED }
