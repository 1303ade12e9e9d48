/*
 * Waits for the previous job, then tears down and stops the service.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.Job

internal suspend fun KvnVpnService.revokeShutdown(previous: Job?) {
    previous?.join()
    shutdown()
    VpnRuntime.update(Connection())
    stopSelf()
}
