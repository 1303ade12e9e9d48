package shop.kvnpanel.vpn.vpn

/**
 * With all defaults, both addresses are empty and beforeChecking is false.
 */
data class NetworkAddresses(
    val before: String = "",
    val after: String = "",
    val beforeChecking: Boolean = false,
)
