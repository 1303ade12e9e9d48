/*
 * Holds one server record. json and fromJson carry all eight constructor fields. The country, flag
 * and display name are worked out lazily from name, and they are not part of the data class's
 * equality.
 */
package shop.kvnpanel.vpn.data

import org.json.JSONObject

// One server of the list: an Xray profile (raw) or an AmneziaWG config (nativeRaw).
data class Server(
    val id: String,
    val name: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val raw: String,
    val nativeRaw: String = "",
    val profileName: String = "",
) {
    /**
     * A non-blank nativeRaw makes the service start AmneziaWG instead of Xray.
     */
    val native: Boolean get() = nativeRaw.isNotBlank()
    val countryName: String by lazy { resolveCountryName(name) }
    val countryFlag: String by lazy { resolveCountryFlag(name, countryName) }
    /**
     * Falls back to the host when no country name can be found.
     */
    val displayName: String by lazy { displayServerName(name, countryName.ifBlank { host }) }

    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("protocol", protocol).put("host", host)
        .put("port", port).put("raw", raw).put("nativeRaw", nativeRaw).put("profileName", profileName)

    companion object {
        // The first five fields are required, and a missing one throws JSONException. nativeRaw
        // and profileName default to "".
        fun fromJson(json: JSONObject) = Server(
            json.getString("id"), json.getString("name"), json.getString("protocol"), json.getString("host"),
            json.getInt("port"), json.getString("raw"), json.optString("nativeRaw"), json.optString("profileName"),
        )
    }
}
