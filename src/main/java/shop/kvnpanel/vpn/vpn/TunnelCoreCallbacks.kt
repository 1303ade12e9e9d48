/*
 * Core callback handler that ignores startup, shutdown and status callbacks, returning 0 from
 * each.
 */
package shop.kvnpanel.vpn.vpn

import libv2ray.CoreCallbackHandler

internal class TunnelCoreCallbacks : CoreCallbackHandler {
    override fun startup(): Long = 0

    override fun shutdown(): Long = 0

    override fun onEmitStatus(code: Long, message: String): Long = 0
}
