package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.Job

internal suspend fun KvnVpnService.stopAfterPrevious(
    previousStop: Job?,
    previous: Job?,
    stopEpoch: Long,
) {
    // Waits for the earlier stop and connection jobs before shutting down.
    previousStop?.join()
    previous?.join()
    shutdown()
    // Stop the service only if no new start arrived meanwhile.
    if (epoch == stopEpoch && !desired) stopSelf()
}
