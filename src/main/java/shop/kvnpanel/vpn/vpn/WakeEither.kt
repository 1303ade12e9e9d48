package shop.kvnpanel.vpn.vpn

/**
 * Combines two wake signals; either one on its own is enough to wake.
 */
internal fun wakeEither(forced: Boolean, uplink: Boolean): Boolean = forced || uplink
