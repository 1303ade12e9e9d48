/*
 * Suspends until the wake flow emits true, then returns true.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal suspend fun awaitWake(wake: Flow<Boolean>): Boolean {
    return wake.first { it }
}
