/*
 * Clears the given CabinetWebCache when the Compose effect that returned this result leaves
 * composition.
 */
package shop.kvnpanel.vpn

import androidx.compose.runtime.DisposableEffectResult

internal class ProfileCacheDisposable(
    private val profileCache: CabinetWebCache,
) : DisposableEffectResult {
    override fun dispose() {
        profileCache.clear()
    }
}
