/*
 * Turns subscription text into a deduplicated list of Server entries, and builds an Xray-format
 * core configuration for one of them. parse normalizes the body, then either treats it as one
 * native AmneziaWG config or walks it with a JSONTokener. JSON values go through addValue and
 * addJson, and other lines go through addUri, which builds outbound JSON and hands it to addJson
 * or addNative. Each entry's id is a SHA-256 hex digest, so the same server found twice is kept
 * once. coreConfig reads a server's raw JSON, replaces its inbounds with local ones and, when
 * RoutingRules are given, rebuilds rules, DNS and outbounds around the first VPN outbound.
 */
package shop.kvnpanel.vpn.data

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import shop.kvnpanel.vpn.vpn.PowerPolicy

/**
 * Holds no fields, so its functions depend only on their arguments and may be called in any order.
 */
object Servers {
    /**
     * Picks the URL-safe alphabet only when '-' or '_' appears: "ab-c" is read as URL-safe and
     * "ab+c" as standard. Android's Base64 throws IllegalArgumentException on malformed input,
     * which every caller here catches with runCatching. The bytes become a String in the platform
     * default charset.
     */
    fun decode(value: String): String {
        val normalized = value.trim()
        val flags =
            Base64.NO_WRAP or if (normalized.contains('-') || normalized.contains('_')) {
                Base64.URL_SAFE
            } else {
                0
            }
        return String(Base64.decode(normalized, flags))
    }

    private fun title(name: String): String {
        // A malformed percent sequence makes URLDecoder throw, and the raw name is then used
        // unchanged. For example, "My%20VPN?serverDescription=x" yields "My VPN".
        val decoded = runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
        return decoded.substringBefore("?serverDescription=")
    }

    /**
     * Produces a 64-character lowercase hex SHA-256 digest of the string's bytes, used as a stable
     * server id and as a default profile name.
     */
    private fun id(value: String) =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Serializes JSON with object keys sorted, so objects with equal content give the same text
     * and hence the same id; {"b":1,"a":"x/y"} becomes {"a":"x/y","b":1}. The "\/" escape that
     * JSONObject.quote can emit is turned back into "/" so both spellings hash alike.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key).replace("\\/", "/") + ":" + canonical(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value).replace("\\/", "/")
        else -> value.toString()
    }

    /**
     * Returns servers in input order, keeping the first of any with an equal id; unreadable pieces
     * are skipped rather than failing the whole body.
     */
    fun parse(body: String): List<Server> {
        var input = body.trim().removePrefix("\uFEFF")
        // Text that already looks like JSON or holds a URI scheme is left as is; anything else is
        // tried as Base64, and on failure the original text is kept.
        if (!input.startsWith("[") && !input.startsWith("{") && "://" !in input) {
            runCatching { decode(input) }.onSuccess { input = it }
        }
        val result = ArrayList<Server>()
        // A body starting with one of these section headers is treated as a single native config,
        // so any links or JSON after it are not read.
        if (input.startsWith("[Interface]") || input.startsWith("[Device]")) {
            addNative(result, input)
        } else {
            val tokens = JSONTokener(input)
            while (true) {
                val next = tokens.nextClean()
                if (next == '\u0000') {
                    break
                }
                tokens.back()
                if (next == '[' || next == '{') {
                    // A JSON value that fails to parse stops the loop, so everything after it in
                    // the body is dropped.
                    val json = runCatching { tokens.nextValue() }.getOrNull() ?: break
                    addValue(result, json)
                    continue
                }
                // Reads one line up to the newline, and next() consumes the newline itself so the
                // following pass starts on the next line.
                val line = tokens.nextTo('\n').trim()
                tokens.next()
                if (line.isNotBlank() && !line.startsWith('#')) {
                    // Lines starting with '#' are skipped, and a line that throws is dropped
                    // without affecting the others.
                    runCatching { addUri(result, line) }
                }
            }
        }
        // HashSet.add returns false for an id already seen, so later duplicates are discarded and
        // the first one wins.
        val unique = ArrayList<Server>()
        val seen = HashSet<String>()
        for (server in result) {
            if (seen.add(server.id)) {
                unique += server
            }
        }
        // These property reads discard their values, so whatever their getters compute runs here,
        // during parsing.
        return unique.onEach { server ->
            server.countryName
            server.countryFlag
            server.displayName
        }
    }

    /**
     * Adds nothing unless the body has an Endpoint line whose host is non-blank and whose port is
     * in 1..65535. The name argument wins over a "# Name =" line, which wins over "AmneziaWG ·
     * host".
     */
    private fun addNative(result: MutableList<Server>, body: String, name: String = "") {
        // Uses the first Endpoint line, matched case-insensitively in multiline mode, with any
        // trailing '#' comment removed.
        val endpoint =
            ("(?im)^\\s*Endpoint\\s*=\\s*(.+)$").toRegex().find(body)
                ?.groupValues?.get(1)?.trim()?.substringBefore('#')?.trim() ?: return
        val target = runCatching { URI("udp://$endpoint") }.getOrNull() ?: return
        val host = target.host?.takeIf { it.isNotBlank() } ?: return
        val port = target.port.takeIf { it in 1..65535 } ?: return
        val remark = name.ifBlank {
            ("(?im)^#\\s*Name\\s*=\\s*(.+)$").toRegex().find(body)?.groupValues?.get(1)?.trim() ?: ""
        }
        val displayName = remark.ifBlank { "AmneziaWG · $host" }
        // The id hashes the trimmed config text, so any change inside the config gives a different
        // server. raw stays empty, and coreConfig cannot read such a server because JSONObject("")
        // throws.
        result += Server(
            id = id(body.trim()),
            name = displayName,
            protocol = "AmneziaWG 3.1",
            host = host,
            port = port,
            raw = "",
            nativeRaw = body,
        )
    }

    /**
     * Handles two shapes: an amneziawg object listing Base64 configs, and an Xray-style profile
     * whose first proxy outbound describes the server.
     */
    private fun addJson(result: MutableList<Server>, root: JSONObject, profileName: String = "") {
        if (root.optString("type") == "amneziawg") {
            val entries = root.optJSONArray("servers") ?: return
            for (index in 0 until entries.length()) {
                // Each entry is wrapped on its own, so a missing "config" or bad Base64 drops only
                // that entry.
                runCatching {
                    val entry = entries.getJSONObject(index)
                    val config = decode(entry.getString("config"))
                    addNative(result, config, entry.optString("name"))
                }
            }
            return
        }
        val outbounds = root.optJSONArray("outbounds") ?: return
        // Skips outbounds that do not carry proxy traffic, so for example a profile with freedom
        // first and vless second yields a VLESS server.
        val outbound = (0 until outbounds.length()).mapNotNull(outbounds::optJSONObject)
            .firstOrNull { it.optString("protocol") !in setOf("freedom", "blackhole", "dns", "loopback") } ?: return
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        // Takes the first entry of vnext, or else of servers; with neither, address is "" and
        // optInt gives port 0.
        val target =
            settings.optJSONArray("vnext")?.optJSONObject(0)
                ?: settings.optJSONArray("servers")?.optJSONObject(0)
                ?: JSONObject()
        val name = root.optString("remarks").ifBlank { root.optString("name") }
        // Copies the profile without its naming keys before hashing, so two profiles that differ
        // only in remarks or name get the same id and parse keeps the first.
        val identityConfig = JSONObject(root.toString()).apply {
            listOf("remarks", "remark", "name", "meta", "serverDescription").forEach(::remove)
        }
        result += Server(
            id = id(canonical(identityConfig)),
            name = name.ifBlank { target.optString("address", "Сервер КВН") },
            protocol = outbound.optString("protocol").uppercase(),
            host = target.optString("address"),
            port = target.optInt("port"),
            raw = root.toString(),
            profileName = profileName.ifBlank { id(canonical(identityConfig)) },
        )
    }

    /**
     * Converts one share link into a Server; unknown schemes are ignored, and links missing
     * required parts add nothing.
     */
    private fun addUri(result: MutableList<Server>, value: String) {
        val scheme = value.substringBefore("://").lowercase()
        // An amneziawg or awg link with no '@' before the fragment carries a Base64 native config,
        // and the fragment, passed through title, becomes its name.
        if (scheme in setOf("amneziawg", "awg") && '@' !in value.substringAfter("://").substringBefore('#')) {
            runCatching { addNative(result, decode(value.substringAfter("://").substringBefore('#')), title(value.substringAfter('#', ""))) }
            return
        }
        if (scheme == "vmess") {
            runCatching {
                // The vmess payload is Base64 JSON; getString and getInt throw when "add", "id" or
                // "port" is missing, and runCatching then drops the link.
                val source = JSONObject(decode(value.substringAfter("://").substringBefore('#')))
                addJson(result, JSONObject()
                    .put("remarks", source.optString("ps"))
                    .put("outbounds", JSONArray().put(JSONObject()
                        .put("protocol", "vmess")
                        .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                            .put("address", source.getString("add"))
                            .put("port", source.getInt("port"))
                            .put("users", JSONArray().put(JSONObject()
                                .put("id", source.getString("id"))
                                .put("alterId", source.optInt("aid"))
                                .put("security", source.optString("scy", "auto")))))))
                        .put("streamSettings", JSONObject()
                            .put("network", source.optString("net", "tcp"))
                            .put("security", if (source.optString("tls") == "tls") "tls" else "none")
                            .put("tlsSettings", JSONObject().put("serverName", source.optString("sni")))
                            .put("wsSettings", JSONObject()
                                .put("path", source.optString("path", "/"))
                                .put("headers", JSONObject().put("Host", source.optString("host"))))))))
            }
            return
        }
        if (scheme !in setOf("vless", "trojan", "ss", "socks", "socks5")) {
            return
        }
        runCatching {
            // The name is left out of the parse, so a name that is not strictly encoded keeps the link.
            val uri = URI(value.substringBefore('#'))
            // return@runCatching leaves only the lambda, so a link without host or with a port
            // outside 1..65535 adds nothing.
            val host = uri.host?.takeIf { it.isNotBlank() } ?: return@runCatching
            val port = uri.port.takeIf { it in 1..65535 } ?: return@runCatching
            // Splits the raw query into pairs and URL-decodes only the values; parts without '='
            // are dropped, and toMap keeps the last value of a repeated key. For example
            // "type=ws&path=%2Fa" gives type=ws and path=/a.
            val parameters = uri.rawQuery.orEmpty().split('&')
                .mapNotNull {
                    if ('=' !in it) {
                        null
                    } else {
                        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                    }
                }.toMap()
            val stream = JSONObject()
                .put("network", parameters["type"] ?: "tcp")
                .put("security", parameters["security"] ?: if (scheme == "trojan") "tls" else "none")
            // Reality settings are written only for security=reality, with the same fingerprint
            // default as the TLS settings below.
            if (parameters["security"] == "reality") {
                stream.put("realitySettings", JSONObject()
                    .put("serverName", parameters["sni"] ?: parameters["peer"].orEmpty())
                    .put("fingerprint", parameters["fp"] ?: "chrome")
                    .put("publicKey", parameters["pbk"].orEmpty())
                    .put("shortId", parameters["sid"].orEmpty())
                    .put("spiderX", parameters["spx"].orEmpty()))
            }
            // TLS, WebSocket, gRPC and XHTTP settings are always written whatever the network
            // type; missing server names and Host headers fall back to the link's host.
            stream.put("tlsSettings", JSONObject()
                .put("serverName", parameters["sni"] ?: parameters["peer"] ?: uri.host)
                .put("fingerprint", parameters["fp"] ?: "chrome"))
            stream.put("wsSettings", JSONObject()
                .put("path", parameters["path"] ?: "/")
                .put("headers", JSONObject().put("Host", parameters["host"] ?: uri.host)))
            stream.put("grpcSettings", JSONObject().put("serviceName", parameters["serviceName"].orEmpty()))
            val xhttpSettings = JSONObject()
                .put("path", parameters["path"] ?: "/")
                .put("host", parameters["host"] ?: uri.host)
                .put("mode", parameters["mode"] ?: "auto")
            // A non-JSON extra value throws here and makes runCatching drop the whole link.
            parameters["extra"]?.let { xhttpSettings.put("extra", JSONObject(it)) }
            stream.put("xhttpSettings", xhttpSettings)
            val outbound = JSONObject()
                .put("protocol", if (scheme == "socks5") "socks" else scheme)
                .put("streamSettings", stream)
            // userInfo is the decoded part before '@', or "" when the link has none.
            val credential = uri.userInfo.orEmpty()
            if (scheme == "vless") {
                outbound.put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                    .put("address", uri.host)
                    .put("port", uri.port)
                    .put("users", JSONArray().put(JSONObject()
                        .put("id", credential)
                        .put("encryption", parameters["encryption"] ?: "none")
                        .put("flow", parameters["flow"].orEmpty()))))))
            } else {
                outbound.put("settings", JSONObject().put("servers", JSONArray().put(JSONObject()
                    .put("address", uri.host)
                    .put("port", uri.port)
                    .also {
                        when (scheme) {
                            "trojan" -> it.put("password", credential)
                            "ss" -> {
                                // Shadowsocks credentials come either as plain "method:password"
                                // or as Base64 of that text; for example "aes-128-gcm:pw" is used
                                // directly, and anything without ':' is decoded first.
                                val method = if (':' in credential) credential else decode(credential)
                                it
                                    .put("method", method.substringBefore(':'))
                                    .put("password", method.substringAfter(':'))
                            }
                            else -> {
                                // Socks links without credentials get no users array; "user" alone
                                // gives an empty pass.
                                if (credential.isNotEmpty()) {
                                    it.put("users", JSONArray().put(JSONObject()
                                        .put("user", credential.substringBefore(':'))
                                        .put("pass", credential.substringAfter(':', ""))))
                                }
                                it
                            }
                        }
                    })))
            }
            // The profile name is the hash of the link without its fragment, while the server id
            // comes from addJson's canonical hash of the built JSON.
            addJson(result, JSONObject()
                .put("remarks", title(value.substringAfter('#', "")))
                .put("outbounds", JSONArray().put(outbound)),
                    id(value.substringBefore('#')))
        }
    }

    /**
     * Walks nested arrays recursively; objects go to addJson, strings are treated as links, and
     * numbers, booleans and nulls are ignored. Each object or string is isolated, so one failing
     * item does not stop its siblings.
     */
    private fun addValue(result: MutableList<Server>, value: Any?) {
        when (value) {
            is JSONObject -> runCatching { addJson(result, value) }
            is JSONArray -> (0 until value.length()).forEach { addValue(result, value.opt(it)) }
            is String -> runCatching { addUri(result, value) }
        }
    }

    fun coreConfig(server: Server, port: Int = 10808, routing: RoutingRules? = null, controlPort: Int? = null): String {
        val root = JSONObject(server.raw)
        // Applied to the parsed profile before any of the changes below read it.
        PowerPolicy.core(root)
        val sourceInbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val sourceTags = (0 until sourceInbounds.length())
            .mapNotNull(sourceInbounds::optJSONObject)
            .mapNotNull { it.optString("tag").takeIf(String::isNotBlank) }
            .toSet()
        val sourceSocks = (0 until sourceInbounds.length())
            .mapNotNull(sourceInbounds::optJSONObject)
            .firstOrNull { it.optString("protocol") == "socks" }
        val localTag = sourceSocks?.optString("tag")?.takeIf(String::isNotBlank) ?: "kvn-socks"
        // Copying the profile's first socks inbound keeps its other keys, such as sniffing, while
        // listen, port, protocol and settings are overwritten.
        val localSocks = if (sourceSocks == null) JSONObject() else JSONObject(sourceSocks.toString())
        localSocks
            .put("tag", localTag)
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        if (!localSocks.has("sniffing")) {
            localSocks.put("sniffing", JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray(listOf("http", "tls", "quic"))))
        }
        val sourceRoutingSection = root.optJSONObject("routing")
        val sourceRules = sourceRoutingSection?.optJSONArray("rules") ?: JSONArray()
        // The profile's own inbounds are all replaced, so any rule that named one of them is
        // pointed at the local tag. distinct() collapses duplicates: ["a","b","x"], where a and b
        // are source tags, becomes [localTag,"x"]. The rules are changed in place, inside root's
        // routing object.
        for (index in 0 until sourceRules.length()) {
            val rule = sourceRules.optJSONObject(index) ?: continue
            val inbounds = rule.optJSONArray("inboundTag") ?: continue
            val local = (0 until inbounds.length()).map { position ->
                val tag = inbounds.optString(position)
                if (tag in sourceTags) localTag else tag
            }
            rule.put("inboundTag", JSONArray(local.distinct()))
        }
        val sourceOutbounds = root.optJSONArray("outbounds") ?: JSONArray()
        val tags = (0 until sourceOutbounds.length())
            .mapNotNull(sourceOutbounds::optJSONObject)
            .mapNotNull { it.optString("tag").takeIf(String::isNotBlank) }
            .toMutableSet()
        // Loopback outbounds that fed a replaced inbound are redirected to the local tag as well.
        for (index in 0 until sourceOutbounds.length()) {
            val outbound = sourceOutbounds.optJSONObject(index) ?: continue
            if (outbound.optString("protocol") == "loopback") {
                val settings = outbound.optJSONObject("settings")
                if (settings != null && settings.optString("inboundTag") in sourceTags) {
                    settings.put("inboundTag", localTag)
                }
            }
            // Every untagged outbound gets "kvn-outbound-<index>", with "-x" appended until
            // unique: at index 2, when that tag is taken, it becomes "kvn-outbound-2-x". getTag
            // and the routing rules below rely on every outbound having a tag.
            if (outbound.optString("tag").isBlank()) {
                var tag = "kvn-outbound-$index"
                while (tag in tags) {
                    tag += "-x"
                }
                tags += tag
                outbound.put("tag", tag)
            }
        }
        root.put("log", JSONObject().put("loglevel", "none"))
        val freedomTags = (0 until sourceOutbounds.length())
            .mapNotNull(sourceOutbounds::optJSONObject)
            .filter { it.optString("protocol") == "freedom" }
            .map { it.optString("tag") }
            .toSet()
        // Uses the same proxy filter as addJson; it runs after tagging, so its tag is never blank.
        val firstVpnTag = (0 until sourceOutbounds.length())
            .mapNotNull(sourceOutbounds::optJSONObject)
            .firstOrNull { it.optString("protocol") !in setOf("freedom", "blackhole", "dns", "loopback") }
            ?.optString("tag")
        // Balancers whose fallback pointed at a freedom outbound are sent to the first proxy
        // outbound instead.
        sourceRoutingSection?.optJSONArray("balancers")?.let { balancers ->
            for (index in 0 until balancers.length()) {
                val balancer = balancers.optJSONObject(index) ?: continue
                if (balancer.optString("fallbackTag") in freedomTags && firstVpnTag != null) {
                    balancer.put("fallbackTag", firstVpnTag)
                }
            }
        }
        // Only the inbounds built here end up in the config; the profile's inbounds are discarded
        // at the end.
        val inbounds = JSONArray().put(localSocks)
        var fallbackOutbound: JSONObject? = null
        if (routing != null) {
            // Starts as the first proxy outbound's tag; the backward scan below may swap it for a
            // balancer.
            val vpnRoute = (0 until sourceOutbounds.length())
                .mapNotNull(sourceOutbounds::optJSONObject)
                .firstOrNull { it.optString("protocol") !in setOf("freedom", "blackhole", "dns", "loopback") }
                ?.let { JSONObject().put("outboundTag", it.getTag()) }
                ?: error("В профиле нет VPN-маршрута.")
            // Scanning from the end, the last rule with a balancerTag and no domain, ip, port or
            // protocol match is taken as the catch-all, and its balancer becomes the VPN route.
            for (index in sourceRules.length() - 1 downTo 0) {
                val rule = sourceRules.optJSONObject(index) ?: continue
                if (!rule.has("domain") && !rule.has("ip") && !rule.has("port") &&
                    !rule.has("protocol") && rule.has("balancerTag")) {
                    vpnRoute.remove("outboundTag")
                    vpnRoute.put("balancerTag", rule.getString("balancerTag"))
                    break
                }
            }
            // Copies vpnRoute through its text, so the puts on each rule never change vpnRoute
            // itself.
            fun routeRule(inboundTags: List<String>) = JSONObject(vpnRoute.toString())
                .put("type", "field")
                .put("inboundTag", JSONArray(inboundTags))
            val clientHealthTag = "kvn-client-health"
            // The extra SOCKS inbound on 10809, and the control inbound, exist only with the
            // default port.
            if (port == 10808) {
                inbounds.put(JSONObject()
                    .put("tag", clientHealthTag)
                    .put("listen", "127.0.0.1")
                    .put("port", 10809)
                    .put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", false)))
            }
            // Xray matches rules in order. With the default port, this first rule sends only the
            // health and control inbounds to the VPN; with any other port it holds localTag, so
            // all local traffic takes the VPN route before the rules after it.
            val localRouteTags = mutableListOf(if (port == 10808) clientHealthTag else localTag)
            controlPort?.let { managementPort ->
                require(port == 10808 && managementPort in 1024..65535)
                inbounds.put(JSONObject()
                    .put("tag", "kvn-control")
                    .put("listen", "127.0.0.1")
                    .put("port", managementPort)
                    .put("protocol", "http")
                    .put("settings", JSONObject()))
                localRouteTags += "kvn-control"
            }
            val rules = JSONArray()
                .put(routeRule(localRouteTags))
            // Домен сервиса всегда направляется в VPN.
            rules.put(routeRule(listOf(localTag))
                .put("domain", JSONArray(listOf("full:service.example"))))
            if (routing.hasAddressRules) {
                // Throws unless every site is covered or at least one site is listed.
                require(routing.siteMode == "all" || routing.sites.isNotEmpty()) {
                    "Добавьте сайты или выключите правила сайтов."
                }
                // Replaces any sniffing taken from the profile; routeOnly makes sniffed domains
                // serve routing only.
                localSocks.put("sniffing", JSONObject()
                    .put("enabled", true)
                    .put("routeOnly", true)
                    .put("destOverride", JSONArray(listOf("http", "tls", "quic"))))
                // The direct outbound is added under a fixed tag, so a profile already using that
                // tag is rejected instead of being given two outbounds with one tag.
                require((0 until sourceOutbounds.length()).all {
                    sourceOutbounds.optJSONObject(it)?.optString("tag") != "kvn-client-direct"
                }) { "Конфликт маршрута в профиле." }
                sourceOutbounds.put(JSONObject()
                    .put("tag", "kvn-client-direct")
                    .put("protocol", "freedom")
                    .put("settings", JSONObject()))
                val profile = routing.profile
                if (profile == null) {
                    // Without a profile, DNS traffic on port 53 from the local inbound goes
                    // through the VPN route.
                    rules.put(routeRule(listOf(localTag)).put("port", "53"))
                } else {
                    // The extra outbounds carry fixed tags, so a profile already using these tags
                    // is rejected.
                    require("kvn-profile-dns" !in tags && "kvn-profile-block" !in tags)
                    sourceOutbounds.put(JSONObject()
                        .put("tag", "kvn-profile-dns")
                        .put("protocol", "dns")
                        .put("settings", JSONObject()))
                    sourceOutbounds.put(JSONObject()
                        .put("tag", "kvn-profile-dns-direct")
                        .put("protocol", "freedom")
                        .put("settings", JSONObject()))
                    sourceOutbounds.put(JSONObject()
                        .put("tag", "kvn-profile-block")
                        .put("protocol", "blackhole")
                        .put("settings", JSONObject()))
                    // Local DNS traffic is handed to the dns outbound, which answers it with the
                    // DNS section built below.
                    rules.put(JSONObject()
                        .put("type", "field")
                        .put("inboundTag", JSONArray(listOf(localTag)))
                        .put("port", "53")
                        .put("outboundTag", "kvn-profile-dns"))
                    val profileDns = profile.getJSONObject("dns")
                    // Запросы к внутреннему DNS-серверу идут напрямую.
                    rules.put(JSONObject()
                        .put("type", "field")
                        .put("inboundTag", JSONArray(listOf("kvn-profile-dns")))
                        .put("ip", JSONArray(listOf(
                            profileDns.getJSONObject("domestic").getString("ip")
                        )))
                        .put("outboundTag", "kvn-profile-dns-direct"))
                    // Added after the direct rule, so the DNS module's other queries follow the
                    // VPN route.
                    rules.put(routeRule(listOf("kvn-profile-dns")))
                }
                // Builds one rule per address group from RoutingRules, skipping empty groups.
                routing.addressGroups().forEach { (target, values) ->
                    if (values.isEmpty()) {
                        return@forEach
                    }
                    val rule = JSONObject().put("type", "field")
                        .put("inboundTag", JSONArray(listOf(localTag)))
                    val kind = values.first().let {
                        if (':' in it || it.substringBefore('/').all { char -> char.isDigit() || char == '.' }) {
                            "ip"
                        } else {
                            "domain"
                        }
                    }
                    val normalized = if (kind == "domain") values.map { "domain:$it" } else values
                    rule.put(kind, JSONArray(normalized))
                    // An empty target copies the VPN route, an outboundTag or balancerTag; any
                    // other target sends the group to the direct outbound.
                    if (target.isEmpty()) {
                        vpnRoute.keys().forEach { key -> rule.put(key, vpnRoute[key]) }
                    } else {
                        rule.put("outboundTag", "kvn-client-direct")
                    }
                    rules.put(rule)
                }
                if (profile != null) {
                    // Outside include mode, unmatched traffic must reach the VPN: this loopback
                    // outbound goes first in outbounds below, so Xray uses it as the default, and
                    // it re-enters through kvn-profile-final, which this rule routes to the VPN.
                    if (routing.siteMode != "include") {
                        require("kvn-profile-fallback" !in tags)
                        fallbackOutbound = JSONObject()
                            .put("tag", "kvn-profile-fallback")
                            .put("protocol", "loopback")
                            .put("settings", JSONObject().put("inboundTag", "kvn-profile-final"))
                        rules.put(routeRule(listOf("kvn-profile-final")))
                    }
                    val profileGroups = profile.getJSONArray("groups")
                    val dnsServers = JSONArray()
                    routing.addressGroups().forEach { (target, values) ->
                        val domains = values.filter { ':' !in it && it.substringBefore('/').any { char -> !char.isDigit() && char != '.' } }
                        if (domains.isNotEmpty()) {
                            dnsServers.put(dnsServer(profile, target, JSONArray(domains.map { "domain:$it" })))
                        }
                    }
                    for (index in 0 until profileGroups.length()) {
                        val group = profileGroups.getJSONObject(index)
                        val field = group.getString("field")
                        val action = group.getString("action")
                        // Throws for any field other than domain or ip and any action other than
                        // vpn, direct or block.
                        require(field in setOf("domain", "ip") && action in setOf("vpn", "direct", "block"))
                        val values = group.getJSONArray("values")
                        val rule = JSONObject().put("type", "field")
                            .put("inboundTag", JSONArray(listOf(localTag)))
                            .put(field, values)
                        when (action) {
                            "vpn" -> vpnRoute.keys().forEach { key -> rule.put(key, vpnRoute[key]) }
                            "direct" -> rule.put("outboundTag", "kvn-client-direct")
                            "block" -> rule.put("outboundTag", "kvn-profile-block")
                        }
                        rules.put(rule)
                        // Domain groups that are not blocked resolve through the domestic server
                        // when direct and the remote server for vpn.
                        if (field == "domain" && action != "block") {
                            dnsServers.put(dnsServer(profile, action, values))
                        }
                    }
                    // The remote URL goes last as a plain server, used for names that no
                    // domain-scoped server above matches.
                    dnsServers.put(profile.getJSONObject("dns").getJSONObject("remote").getString("url"))
                    // Replaces any DNS section from the profile.
                    root.put("dns", JSONObject()
                        .put("tag", "kvn-profile-dns")
                        .put("hosts", profile.getJSONObject("hosts"))
                        .put("servers", dnsServers)
                        .put("queryStrategy", "UseIPv4")
                        .put("disableFallbackIfMatch", true))
                }
                if (routing.siteMode == "include") {
                    // Всё, что не попало в правила выше, идёт напрямую.
                    rules.put(JSONObject()
                        .put("type", "field")
                        .put("inboundTag", JSONArray(listOf(localTag)))
                        .put("network", "tcp,udp")
                        .put("outboundTag", "kvn-client-direct"))
                }
            }
            // Without a profile, the profile's rules follow the client rules and so match only
            // what those leave; with a profile they are dropped.
            if (routing.profile == null) {
                for (index in 0 until sourceRules.length()) {
                    rules.put(sourceRules[index])
                }
            }
            // Keeps the rest of the profile's routing object, such as the balancers changed above,
            // and replaces only its rule list.
            val merged = root.optJSONObject("routing") ?: JSONObject()
            routing.profile?.let { merged.put("domainStrategy", it.getString("domain_strategy")) }
            merged.put("rules", rules)
            root.put("routing", merged)
        }
        // Putting the fallback first makes it the default outbound for traffic that no rule
        // matches.
        val outbounds = if (fallbackOutbound == null) {
            sourceOutbounds
        } else {
            val withFallback = JSONArray().put(fallbackOutbound)
            for (index in 0 until sourceOutbounds.length()) {
                withFallback.put(sourceOutbounds[index])
            }
            withFallback
        }
        root.put("outbounds", outbounds)
        root.put("inbounds", inbounds)
        // Public resolvers are added only when neither the profile nor a routing profile supplied
        // a DNS section.
        if (!root.has("dns")) {
            root.put("dns", JSONObject().put("servers", JSONArray(listOf("1.1.1.1", "8.8.8.8"))))
        }
        root.put("stats", JSONObject())
        // Enables uplink and downlink traffic counters for outbounds, keeping any other system
        // policy keys already present.
        val policy = root.optJSONObject("policy") ?: JSONObject()
        root.put("policy", policy.put("system", (policy.optJSONObject("system") ?: JSONObject())
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true)))
        return root.toString()
    }

    /**
     * Builds a DNS server entry scoped to the given domains, using the domestic or remote URL from
     * the profile.
     */
    private fun dnsServer(profile: JSONObject, target: String, domains: JSONArray): JSONObject {
        // Any target other than "direct", such as the VPN route, resolves through the remote server.
        val role = if (target == "direct") "domestic" else "remote"
        return JSONObject()
            .put("address", profile.getJSONObject("dns").getJSONObject(role).getString("url"))
            .put("domains", domains)
            .put("skipFallback", true)
            .put("queryStrategy", "UseIPv4")
    }
}

/**
 * Throws JSONException when the outbound has no tag; coreConfig tags every outbound before calling
 * it.
 */
private fun JSONObject.getTag() = getString("tag")
