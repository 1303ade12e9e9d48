/*
 * Suspends until the service's checkRequest flow emits true, so it only ever returns true.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.flow.first

suspend fun KvnVpnService.awaitCheckRequest(): Boolean {
    return checkRequest.first { it }
}
