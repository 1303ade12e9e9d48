package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Returns at once if already true, else suspends until it turns true.
 */
internal suspend fun awaitWake(wake: StateFlow<Boolean>): Boolean =
    wake.first { it }
