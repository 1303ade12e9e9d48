/*
 * Reacts to each network snapshot with a new revision. It cancels the model's refresh, status and
 * IP jobs and clears the known physical IP. When a network exists and the app is visible, it
 * restarts the IP lookup and forces a refresh of state and content.
 */
package shop.kvnpanel.vpn

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.NetworkSnapshot
import shop.kvnpanel.vpn.vpn.ExternalIp
import shop.kvnpanel.vpn.vpn.VpnRuntime

internal class NetworkSnapshotCollector(
    private var revision: Long,
    private val model: AppModel,
    private val scope: CoroutineScope
) : FlowCollector<NetworkSnapshot> {
    override suspend fun emit(value: NetworkSnapshot) {
        // Equal revisions are skipped, so repeats of one snapshot do nothing.
        if (value.revision == revision) return
        revision = value.revision
        model.refreshJob?.cancel()
        // Joining waits for the cancelled refresh to end before a new one can start below.
        model.refreshJob?.join()
        model.refreshJob = null
        model.statusJob?.cancel()
        model.statusJob = null
        model.physicalIpJob?.cancel()
        model.physicalIpJob?.join()
        VpnRuntime.addresses.update { it.copy(physicalIp = "", hasNetwork = value.network != null) }
        if (value.network != null && AppVisibility.visible.value) {
            model.physicalIpJob = scope.launch { ExternalIp.refreshPhysical(model.getApplication<Application>()) }
            model.contentCheckedAt = 0L
            model.refresh()
            model.refreshContent(force = true)
        }
    }
}
