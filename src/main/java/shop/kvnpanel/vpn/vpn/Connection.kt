/*
 * Immutable connection snapshot whose every field defaults to off, empty, zero or null.
 */
package shop.kvnpanel.vpn.vpn

data class Connection(
  val state: ConnectionState = ConnectionState.OFF,
  val serverId: String = "",
  val serverName: String = "",
  val message: String = "",
  val latency: Long? = null,
  val connectedAt: Long = 0,
  val countryName: String = "",
  val countryFlag: String = "",
)
