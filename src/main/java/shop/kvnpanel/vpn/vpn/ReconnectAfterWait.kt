/*
 * Waits the given milliseconds, then forces a reconnect only if still desired, for the same epoch,
 * with a network present.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.delay
import shop.kvnpanel.vpn.data.NetworkEnvironment

internal suspend fun KvnVpnService.reconnectAfterWait(wait: Long, requestEpoch: Long) {
    delay(wait)
    if (desired && epoch == requestEpoch && NetworkEnvironment.state.value.network != null) {
        reconnect(forceRestart = true)
    }
}
