/*
 * Polls stored access settings every two seconds while active and merges them into the model's
 * access state. It first starts a physical IP lookup when none is known. A change to a known
 * access kind also triggers a full refresh.
 */
package shop.kvnpanel.vpn

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import shop.kvnpanel.vpn.data.AccessState
import shop.kvnpanel.vpn.vpn.ExternalIp
import shop.kvnpanel.vpn.vpn.VpnRuntime

internal class AccessPoller(
    private val model: AppModel,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(active: Boolean) {
        if (!active) {
            model.statusJob?.cancel()
            return
        }
        // Checking isActive stops a second lookup while one runs; a finished or absent job lets a
        // new one start.
        if (VpnRuntime.addresses.value.physicalIp.isBlank() && model.physicalIpJob?.isActive != true) {
            model.physicalIpJob = scope.launch { ExternalIp.refreshPhysical(model.getApplication<Application>()) }
        }
        // Runs until the scope is cancelled, so this call suspends its caller that long.
        while (scope.isActive) {
            delay(2_000)
            val kind = model.store.setting("accessKind")
            if (model.state.value.authenticated) {
                // A switch to a known access kind needs a full refresh after merging.
                val changed = kind in setOf("free", "paid") && kind != model.state.value.access.optString("kind")
                // Missing or invalid JSON becomes null instead of ending the loop.
                val freeUsage = runCatching { JSONObject(model.store.read("freeUsage")) }.getOrNull()
                val deviceAccess = runCatching { JSONObject(model.store.read("deviceAccess")) }.getOrNull()
                model.update {
                    val current = it.access
                    val merged = AccessState.merge(
                        current,
                        kind,
                        model.store.setting("accessExpires"),
                        freeUsage,
                        deviceAccess
                    )
                    // Comparing string forms keeps the same state object when the merge changed
                    // nothing.
                    if (merged.toString() == current.toString()) it else it.copy(access = merged)
                }
                if (changed) model.refresh()
            }
        }
    }
}
