/*
 * Pairs download and upload values, both defaulting to zero.
 */
package shop.kvnpanel.vpn.vpn

data class TransferRate(val download: Long = 0L, val upload: Long = 0L)
