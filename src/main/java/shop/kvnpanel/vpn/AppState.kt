/*
 * Describes an immutable snapshot of the app's UI state, where every field has a default of empty,
 * false, null or zero.
 */
package shop.kvnpanel.vpn

import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Server

/**
 * Being a data class, it can be changed through copy(). The selected field starts as the literal
 * "auto" instead of a server id.
 */
data class AppState(
    val loading: Boolean = false,
    val authenticated: Boolean = false,
    val cabinet: JSONObject = JSONObject(),
    val access: JSONObject = JSONObject(),
    val servers: List<Server> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val selected: String = "auto",
    val latencies: Map<String, Long> = emptyMap(),
    val pinging: Boolean = false,
    val pingingIds: Set<String> = emptySet(),
    val message: String = "",
    val needsCode: Boolean = false,
    val payment: JSONObject? = null,
    val devices: JSONArray = JSONArray(),
    val payments: JSONArray = JSONArray(),
)
