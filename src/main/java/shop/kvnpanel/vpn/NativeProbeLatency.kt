/*
 * Suspends until this token's profile check finishes, then returns its latency.
 */
package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.first
import shop.kvnpanel.vpn.vpn.VpnRuntime

internal suspend fun nativeProbeLatency(token: String): Long = VpnRuntime.profileCheck
    .first { it.token == token && it.finished }.latency
