package shop.kvnpanel.vpn.vpn

import android.net.VpnService
import android.util.Base64
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.Locale

/**
 * Parses AmneziaWG INI text into lowercase-keyed maps: one shared device map and one map per
 * [Peer] section, in file order. The constructor throws on unknown sections, hook commands,
 * duplicate keys, or a config with no peers or no private key.
 */
class AwgConfig(text: String) {
    val device = LinkedHashMap<String, String>()
    private val peerList = ArrayList<LinkedHashMap<String, String>>()
    val peers: List<LinkedHashMap<String, String>>
        get() = peerList

    init {
        var current: LinkedHashMap<String, String>? = null
        for (raw in text.lineSequence()) {
            // Everything after the first '#' is dropped, so a value that contains '#' is cut
            // short.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith('[')) {
                // [Interface] and [Device] fill the same map, so a key that appears under both
                // fails the duplicate check.
                current = when (line.lowercase()) {
                    "[interface]", "[device]" -> device
                    "[peer]" -> LinkedHashMap<String, String>().also(peerList::add)
                    else -> error("Неизвестная секция в конфигурации AmneziaWG.")
                }
                continue
            }

            require(line.contains('=')) { "Повреждён конфиг AmneziaWG." }
            val key = line.substringBefore('=').trim().lowercase()
            require(key !in setOf("preup", "postup", "predown", "postdown")) {
                "Команды в конфигурации не поддерживаются."
            }
            // A key=value line before any section header has no target section and is rejected.
            val section = requireNotNull(current) { "Повреждён конфиг AmneziaWG." }
            require(key !in section) { "Параметр AmneziaWG указан дважды." }
            // Only the first '=' splits the line, so Base64 padding survives: "PrivateKey = abc="
            // stores key "privatekey" with value "abc=".
            section[key] = line.substringAfter('=').trim()
        }
        require(peerList.isNotEmpty() && "privatekey" in device) { "В конфиге AmneziaWG нет ключей подключения." }
    }

    fun configure(builder: VpnService.Builder) {
        val addresses = device["address"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        require(addresses.isNotEmpty()) { "В конфиге не указан адрес VPN." }
        val hasIpv6 = addresses.any { ':' in it }
        addresses.forEach { value ->
            builder.addAddress(value.substringBefore('/'), value.substringAfter('/', if (':' in value) "128" else "32").toInt())
        }
        device["dns"].orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach { value ->
            if (':' !in value || hasIpv6) {
                if (':' in value || value.matches(Regex("[0-9.]+"))) builder.addDnsServer(value) else builder.addSearchDomain(value)
            }
        }
        // The fallback server is added only when the dns key is absent or blank. If dns is set but
        // every entry was skipped, no fallback is added.
        if (device["dns"].isNullOrBlank()) builder.addDnsServer("1.1.1.1")
        // Routes from all peers are merged and deduplicated. IPv6 routes are dropped when the
        // tunnel has no IPv6 address.
        peers.flatMap { it["allowedips"].orEmpty().split(',') }
            .map(String::trim).filter { it.isNotEmpty() && (':' !in it || hasIpv6) }.distinct()
            .forEach { route ->
                builder.addRoute(route.substringBefore('/'), route.substringAfter('/', if (':' in route) "128" else "32").toInt())
            }
        // A missing or non-numeric MTU gives 1280. Values are clamped, so 1000 becomes 1280 and
        // 1500 stays 1500.
        builder.setMtu((device["mtu"]?.toIntOrNull() ?: 1280).coerceIn(1280, 9000))
    }

    /**
     * A 64-character hex key is returned lowercased. Any other key must Base64-decode to exactly
     * 32 bytes, and each byte is written as two hex digits.
     */
    private fun hex(value: String): String {
        if (value.matches(Regex("[0-9a-fA-F]{64}"))) return value.lowercase()
        return Base64.decode(value, Base64.DEFAULT).also {
            require(it.size == 32) { "Повреждён ключ AmneziaWG." }
        }.joinToString("") { "%02x".format(it) }
    }

    @Throws(URISyntaxException::class, UnknownHostException::class)
    fun userspace(): String {
        val builder = StringBuilder()
        val names = mapOf(
            "privatekey" to "private_key",
            "listenport" to "listen_port",
            "headerprotectionkey" to "header_protection_key",
            "contentpaddingaddition" to "content_padding_addition",
            "rekeyaftertime" to "rekey_after_time",
            "rekeytimeout" to "rekey_timeout",
            "rejectaftertime" to "reject_after_time",
            "keepalivetimeout" to "keepalive_timeout",
            "maxhandshakeattempts" to "max_handshake_attempts",
            "randomtrailers" to "random_trailers",
            "disablecookies" to "disable_cookies",
        )
        // address, dns and mtu are used by configure, not here. Any other key without a mapping
        // throws.
        device.forEach { (key, value) ->
            if (key in setOf("address", "dns", "mtu")) return@forEach
            // These keys pass through under the same name with their raw value.
            val name = names[key] ?: if (key.matches(Regex("(?:jc|jmin|jmax|s[1-4]|h[1-4]|i[1-5])"))) {
                key
            } else error("Приложение пока не поддерживает параметр AmneziaWG: $key")
            // Both keys go through hex, and the two flags accept several spellings, normalised to
            // 1 or 0.
            val encoded = when (key) {
                "privatekey", "headerprotectionkey" -> hex(value)
                "randomtrailers", "disablecookies" -> when (value.lowercase()) {
                    in setOf("true", "on", "yes", "1", "enabled", "t") -> "1"
                    in setOf("false", "off", "no", "0", "disabled", "f") -> "0"
                    else -> error("Неверное значение параметра AmneziaWG.")
                }
                else -> value
            }
            builder.append("$name=$encoded\n")
        }
        builder.append("replace_peers=true\n")

        peers.forEach { peer ->
            builder.append("public_key=${hex(peer["publickey"] ?: error("Нет ключа сервера AmneziaWG."))}\n")
            builder.append("replace_allowed_ips=true\n")
            peer.forEach { (key, value) ->
                when (key) {
                    "publickey" -> Unit
                    "presharedkey" -> builder.append("preshared_key=${hex(value)}\n")
                    "allowedips" -> value.split(',').map(String::trim).filter(String::isNotEmpty)
                        .forEach { builder.append("allowed_ip=$it\n") }
                    "endpoint" -> {
                        val endpoint = URI("udp://$value")
                        // The host is resolved to a literal address here, and any scope suffix
                        // after '%' is removed. IPv6 results are then bracketed before the port is
                        // appended.
                        val address = InetAddress.getByName(endpoint.host).hostAddress.substringBefore('%')
                        builder.append("endpoint=${if (':' in address) "[$address]" else address}:${endpoint.port}\n")
                    }
                    "persistentkeepalive" -> builder.append("persistent_keepalive_interval=$value\n")
                    else -> error("Неизвестный параметр узла AmneziaWG: $key")
                }
            }
        }
        return builder.toString()
    }
}
