package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.delay

internal suspend fun KvnVpnService.reconnectAfterDelay(requestEpoch: Long) {
    // Retries a forced reconnect shortly after, if it is still wanted for the same request.
    delay(100)
    // An epoch change during the delay drops this retry.
    if (desired && epoch == requestEpoch) reconnect(forceRestart = true)
}
