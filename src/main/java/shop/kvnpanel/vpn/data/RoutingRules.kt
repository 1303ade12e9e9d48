/*
 * Holds the app and site routing choices for a VPN session, stores them as JSON in a SecureStore
 * and applies them to a VpnService.Builder. load reads the "routing" record and, when useService
 * is set, adds service lists and a profile from "routingDefaults". domains normalizes those lists
 * into hosts or masked subnets. addressGroups turns site and service entries into groups tagged
 * with a route.
 */
package shop.kvnpanel.vpn.data

import android.net.VpnService
import java.net.IDN
import java.net.InetAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class RoutingRules(
  val appMode: String = "all",
  val apps: Set<String> = emptySet(),
  val siteMode: String = "all",
  val sites: List<String> = emptyList(),
  val useService: Boolean = true,
  val serviceVpn: List<String> = emptyList(),
  val serviceDirect: List<String> = emptyList(),
  val profile: JSONObject? = null,
) {
  /**
   * Only the user's choices are written; serviceVpn, serviceDirect and profile are left out, so
   * load rebuilds them from "routingDefaults".
   */
  fun json(): JSONObject = JSONObject()
    .put("appMode", appMode)
    .put("apps", JSONArray(apps.toList()))
    .put("siteMode", siteMode)
    .put("sites", JSONArray(sites))
    .put("useService", useService)

  fun save(store: SecureStore) {
    store.write("routing", json().toString())
  }

  fun applyApps(builder: VpnService.Builder, ownPackage: String, allowOwn: Boolean) { when {
    appMode == "include" -> {
      require(apps.isNotEmpty()) { "Выберите приложения для VPN." }
      // A package the builder rejects, such as one no longer installed, is not counted, so the
      // require below fails only when every listed app was rejected.
      val added = apps.filterNot { it == ownPackage }.count { packageName -> runCatching { builder.addAllowedApplication(packageName) }.isSuccess }
      require(added > 0) { "Выбранные приложения удалены. Обновите список." }
      if (allowOwn) builder.addAllowedApplication(ownPackage)
    }
    else -> {
      // Outside "include" mode, every app uses the VPN except this package (unless allowOwn) and,
      // in "exclude" mode, the listed packages; rejected packages are ignored.
      if (!allowOwn) builder.addDisallowedApplication(ownPackage)
      if (appMode == "exclude") apps.filterNot { it == ownPackage }.forEach { packageName -> runCatching { builder.addDisallowedApplication(packageName) } }
    }
  } }

  val hasAddressRules: Boolean
    get() = siteMode != "all" || serviceVpn.isNotEmpty() || serviceDirect.isNotEmpty() || profile != null

  fun addressGroups(): List<Pair<String, List<String>>> {
    val groups = mutableListOf<Pair<String, List<String>>>()

    // Any colon marks an IPv6 entry, and otherwise only digits and dots may come before the slash.
    fun isIp(entry: String): Boolean = ':' in entry || entry.substringBefore('/').all { it.isDigit() || it == '.' }

    // Prefix length for addresses, number of dots for domains
    fun depth(entry: String): Int =
      if (isIp(entry)) entry.substringAfter('/', if (':' in entry) "128" else "32").toInt() else entry.count { it == '.' }

    if (siteMode != "all") {
      // This splits the sites into at most two groups, IPs and domains, in order of first
      // appearance.
      sites.groupBy(::isIp).values.forEach { groups += ((if (siteMode == "include") "" else "direct") to it) }
    }
    (serviceVpn.map { "" to it } + serviceDirect.map { "direct" to it })
      .sortedWith(compareBy<Pair<String, String>> { if (isIp(it.second)) 1 else 0 }.thenByDescending { depth(it.second) })
      .groupBy({ (route, entry) -> Triple(route, isIp(entry), depth(entry)) }, Pair<String, String>::second)
      .forEach { (key, value) -> groups += (key.first to value) }
    return groups
  }

  companion object {
    fun load(store: SecureStore): RoutingRules {
      // A missing or unreadable record falls back to the default RoutingRules.
      val stored = runCatching {
        val json = JSONObject(store.read("routing"))
        RoutingRules(json.mode("appMode"), json.items("apps").toSet(), json.mode("siteMode"), json.items("sites"), json.optBoolean("useService", true))
      }.getOrDefault(RoutingRules())
      if (!stored.useService) return stored

      // A failure here, including domains rejecting a default entry, keeps the stored rules
      // without service data.
      return runCatching {
        val json = JSONObject(store.read("routingDefaults"))

        fun entries(key: String): List<String> {
          val array = json.optJSONArray(key) ?: JSONArray()
          // Joining with newlines sends the entries through the same checks, limit and dedupe as
          // user text.
          return domains((0 until array.length()).joinToString("\n") { array.getString(it) })
        }

        stored.copy(serviceVpn = entries(""), serviceDirect = entries("direct"), profile = json.optJSONObject("profile"))
      }.getOrDefault(stored)
    }

    private fun JSONObject.items(key: String): List<String> {
      val array = optJSONArray(key) ?: JSONArray()
      return List(array.length(), array::getString)
    }

    private fun JSONObject.mode(key: String): String {
      val value = optString(key)
      // optString gives "" for a missing key, which is mapped to "all" like any unknown mode.
      return value.takeIf { it in setOf("all", "include", "exclude") } ?: "all"
    }

    // Turns each non-comment line into a lowercase ASCII host or a normalized IP address/subnet
    fun domains(text: String): List<String> {
      // Blank lines and lines starting with '#' are skipped, more than 2000 entries fails, and
      // duplicates are removed after normalization.
      val entries = text.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith('#') }.toList()
      require(entries.size <= 2_000) { "В одном списке можно сохранить до 2000 сайтов." }
      return entries.map { value ->
        val entry = value.removePrefix("*.").trimEnd('.')
        val host = (if ("://" in entry) URI(entry).host ?: error("Неверный адрес: $value") else entry.substringBefore('/')).trim('[', ']')
        if (':' !in host && !host.all { it.isDigit() || it == '.' }) {
          // A slash is allowed on a domain only as a URL path.
          require('/' !in entry || "://" in entry) { "Неверная подсеть: $value" }
          IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).lowercase().also {
            // The host must be at most 253 characters with at least one dot, and each label must
            // be 1 to 63 characters with no hyphen at either end.
            require(it.length <= 253 && '.' in it && it.split('.').all { label -> label.isNotBlank() && label.length <= 63 && !label.startsWith('-') && !label.endsWith('-') }) { "Неверный адрес: $value" }
          }
        } else {
          val bytes = if (':' !in host) {
            val parts = host.split('.')
            require(parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 }) { "Неверный IP: $value" }
            parts.map { it.toInt().toByte() }.toByteArray()
          } else {
            // Only hex digits, colons and dots are let through, so InetAddress gets a literal
            // rather than a name.
            require(host.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' }) { "Неверный IP: $value" }
            InetAddress.getByName(host).address
          }
          val bits = bytes.size * 8
          // A URL never carries a prefix, and a missing prefix means the full length, so a single
          // address keeps no suffix.
          val prefix = if ('/' in entry && "://" !in entry) entry.substringAfter('/').toIntOrNull() ?: error("Неверная подсеть: $value") else bits
          require(prefix in 0..bits) { "Неверная подсеть: $value" }
          // Clear the host bits beyond the prefix
          for (index in bytes.indices) bytes[index] = ((0xff shl (8 - (prefix - index * 8).coerceIn(0, 8))) and bytes[index].toInt()).toByte()
          val address = InetAddress.getByAddress(bytes).hostAddress!!.lowercase()
          if (prefix == bits) address else "$address/$prefix"
        }
      }.distinct()
    }
  }
}
