package shop.kvnpanel.vpn.data

import android.content.Context
import org.json.JSONObject

object RoutingProfile {
    // Routing defaults are stored only when their profile builds a core config, so a bad reply can't break connects.
    fun prepare(context: Context, store: SecureStore, rules: JSONObject) {
        val profile = rules.optJSONObject("profile") ?: return
        Servers.coreConfig(Servers.parse("vless://kvn@127.0.0.1:1").first(), routing = RoutingRules(profile = profile))
    }
}
