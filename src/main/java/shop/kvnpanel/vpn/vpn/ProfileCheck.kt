/*
 * Carries a profile check's token, server id, completion flag and latency, which defaults to -1.
 */
package shop.kvnpanel.vpn.vpn

data class ProfileCheck(val token: String = "", val serverId: String = "", val finished: Boolean = false, val latency: Long = -1L)
