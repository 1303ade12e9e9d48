/*
 * Looks up the tunnel's external address through the server's native handle and stores it in the
 * shared runtime addresses.
 */
package shop.kvnpanel.vpn.vpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import shop.kvnpanel.vpn.data.Server

// Publishes the tunnel's external IP unless the connection changed meanwhile.
internal suspend fun KvnVpnService.refreshExternalIp(server: Server, requestEpoch: Long) {
    // Because runCatching also catches cancellation, cancellation is filtered out below rather
    // than recorded.
    runCatching { ExternalIp.vpn(server.native) }.onSuccess { address ->
        if (!desired || epoch != requestEpoch || current?.id != server.id) return@onSuccess
        VpnRuntime.addresses.update { it.copy(externalIp = address) }
    }.onFailure { error ->
        if (error is CancellationException) return@onFailure
        Diagnostics.record(this, "external-ip", error)
    }
}
