/*
 * Holds always-on and lockdown flags, plus whether they are known; all default to false.
 */
package shop.kvnpanel.vpn.vpn

data class ProtectionStatus(val known: Boolean = false, val alwaysOn: Boolean = false, val lockdown: Boolean = false)
