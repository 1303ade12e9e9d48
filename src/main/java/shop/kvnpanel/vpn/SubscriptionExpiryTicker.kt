/*
 * Writes the current time into now once a minute so its Compose readers see a fresh clock.
 */
package shop.kvnpanel.vpn

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun subscriptionExpiryTicker(
    expiresAtMillis: Long,
    now: MutableLongState,
    active: Boolean,
) {
    if (!active) return
    // expiresAtMillis never changes, so a positive value loops until cancelled and zero or less
    // returns at once.
    while (expiresAtMillis > 0) {
        now.longValue = System.currentTimeMillis()
        delay(60_000)
    }
}
