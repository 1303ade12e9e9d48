/*
 * Lists the connection states, from off through connecting and connected to reconnecting or error.
 */
package shop.kvnpanel.vpn.vpn

enum class ConnectionState { OFF, CONNECTING, CONNECTED, RECONNECTING, ERROR }
