/*
 * Shares process-wide VPN state as flows. The connection flow is read-only to callers and changes
 * only through update, while the other flows are assigned directly.
 */
package shop.kvnpanel.vpn.vpn

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnRuntime {
    private val mutable = MutableStateFlow(Connection())
    val connection: StateFlow<Connection> = mutable.asStateFlow()
    val rates = MutableStateFlow(TransferRate())
    val addresses = MutableStateFlow(NetworkAddresses())
    val protection = MutableStateFlow(ProtectionStatus())
    val profileCheck = MutableStateFlow(ProfileCheck())

    fun update(value: Connection) {
        mutable.value = value.copy(
            connectedAt = when {
                value.state in setOf(ConnectionState.OFF, ConnectionState.ERROR) -> 0L
                value.connectedAt > 0L -> value.connectedAt
                mutable.value.connectedAt > 0L -> mutable.value.connectedAt
                value.state == ConnectionState.CONNECTED -> SystemClock.elapsedRealtime()
                else -> 0L
            },
        )
    }
}
