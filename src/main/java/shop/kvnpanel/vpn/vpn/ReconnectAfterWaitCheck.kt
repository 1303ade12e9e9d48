package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.delay
import shop.kvnpanel.vpn.data.NetworkEnvironment

private suspend fun KvnVpnService.reconnectAfterWait(
    wait: Long,
    requestEpoch: Long,
) {
    delay(wait)
    // The wait may outlive this request, so state, epoch and network are rechecked.
    if (desired &&
        epoch == requestEpoch &&
        NetworkEnvironment.state.value.network != null
    ) {
        reconnect(forceRestart = true)
    }
}
