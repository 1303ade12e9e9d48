package shop.kvnpanel.vpn.vpn

/**
 * With all defaults, both addresses are empty and refreshing is false.
 */
data class NetworkAddresses(
    val physicalIp: String = "",
    val externalIp: String = "",
    val refreshing: Boolean = false,
    val hasNetwork: Boolean = false,
)
