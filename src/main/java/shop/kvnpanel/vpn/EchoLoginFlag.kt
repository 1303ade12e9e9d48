/*
 * Returns the given login flag unchanged, with no other effect.
 */
package shop.kvnpanel.vpn

internal fun echoLoginFlag(flag: Boolean): Boolean = flag
