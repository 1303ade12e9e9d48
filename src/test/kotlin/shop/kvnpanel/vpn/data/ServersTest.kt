/*
 * Checks the data layer that turns subscription text into Server objects and builds the proxy
 * core's JSON config. Servers.parse is fed one body mixing link schemes, a JSON config, an
 * AmneziaWG config and Base64 bodies. The helpers outbound and target then dig into each server's
 * raw JSON to check the generated outbound. Servers.coreConfig is checked with RoutingRules built
 * from site lists and a DNS and routing profile. RoutingRules.domains is checked for how it
 * normalizes and rejects user-entered hosts and addresses.
 */
package shop.kvnpanel.vpn.data

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * NO_WRAP keeps the encoded text on one line, so a Base64 body or link is not split by
     * inserted line breaks.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * trimIndent strips the shared indentation so the text can match nativeRaw exactly below. The
     * Name comment line supplies the display name of the bare config.
     */
    private val awg = """
        [Interface]
        PrivateKey = aGVsbG8=
        Address = 10.8.0.2/32
        # Name = Дом AWG
        [Peer]
        PublicKey = d29ybGQ=
        Endpoint = awg.example:51820
        AllowedIPs = 0.0.0.0/0
    """.trimIndent()

    /**
     * Reads the first outbound of a parsed server's stored raw config, which the tests treat as
     * the server's own outbound.
     */
    private fun outbound(server: Server) = JSONObject(server.raw).getJSONArray("outbounds").getJSONObject(0)

    /**
     * Takes the target list from vnext where present, otherwise from servers, and checks its first
     * entry.
     */
    private fun target(server: Server) = outbound(server).getJSONObject("settings").let {
        (it.optJSONArray("vnext") ?: it.getJSONArray("servers")).getJSONObject(0)
    }

    @Test
    fun parseReadsEveryFormatAndDropsDuplicates() {
        // The VMess link carries this object Base64-encoded; add and port must become host and
        // port, and tls the stream security.
        val vmess = JSONObject().put("add", "vmess.example").put("port", 8443).put("id", "u-2").put("ps", "VMess").put("tls", "tls")
        // The query carries Reality and gRPC settings that must end up in the outbound's
        // streamSettings.
        val vless = "vless://u-1@vless.example:443?security=reality&sni=sni.example&pbk=PUBKEY&sid=ab&type=grpc&serviceName=svc"
        val body = listOf(
            "# comment",
            "$vless#One",
            "$vless#Same%20link%20renamed",
            "vmess://${b64(vmess.toString())}",
            "trojan://se+cret@trojan.example:443#Trojan",
            "ss://${b64("aes-256-gcm:pa>:ss")}@ss.example:8388#SS",
            "socks://user:pw@socks.example:1080#Socks",
            """{"remarks":"Json","outbounds":[{"protocol":"freedom"},{"protocol":"vless","settings":{"vnext":[{"address":"json.example","port":2053}]}}]}""",
            "amneziawg://${b64(awg)}#Link%20AWG",
            "unknown://x@y:1",
        ).joinToString("\n")
        val servers = Servers.parse(body)
        // Eleven lines yield seven servers: the comment line, the second copy of the same VLESS
        // link (only its name differs) and the unknown scheme are dropped. The JSON config is
        // reported by its vless outbound even though a freedom outbound comes first.
        assertEquals(listOf("VLESS", "VMESS", "TROJAN", "SS", "SOCKS", "VLESS", "AmneziaWG 3.1"), servers.map { it.protocol })
        assertEquals(listOf("vless.example", "vmess.example", "trojan.example", "ss.example", "socks.example", "json.example", "awg.example"), servers.map { it.host })
        assertEquals(listOf(443, 8443, 443, 8388, 1080, 2053, 51820), servers.map { it.port })
        val (vl, vm, tr, ss, socks) = servers
        // The first copy of a duplicated link wins, keeping the name One.
        assertEquals("One", vl.name)
        // A percent sign that starts no valid escape is kept as written rather than breaking the
        // name decoding.
        assertEquals("50% off", Servers.parse("vless://u@a.example:443#50% off").single().name)
        val stream = outbound(vl).getJSONObject("streamSettings")
        assertEquals("PUBKEY", stream.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("svc", stream.getJSONObject("grpcSettings").getString("serviceName"))
        // For VLESS, the user part of the link becomes the first user's id.
        assertEquals("u-1", target(vl).getJSONArray("users").getJSONObject(0).getString("id"))
        assertEquals("tls", outbound(vm).getJSONObject("streamSettings").getString("security"))
        // A plus sign in the user info (a password, Base64) stays a plus sign.
        assertEquals("se+cret", target(tr).getString("password"))
        // The decoded ss user info is split at the first colon only, so the password keeps its own
        // colon and angle bracket.
        assertEquals("aes-256-gcm" to "pa>:ss", target(ss).getString("method") to target(ss).getString("password"))
        assertEquals("user", target(socks).getJSONArray("users").getJSONObject(0).getString("user"))
        val link = servers.last()
        // An AmneziaWG link is marked native, takes its name from the decoded fragment and keeps
        // the decoded config text unchanged in nativeRaw.
        assertTrue(link.native)
        assertEquals("Link AWG", link.name)
        assertEquals(awg, link.nativeRaw)
        // None of the other six servers is native.
        assertFalse(servers.take(6).any { it.native })
        // The stored form reads back as the same server.
        assertEquals(servers, servers.map { Server.fromJson(JSONObject(it.json().toString())) })

        // A bare AmneziaWG config, and a Base64 body of links (one of them a JSON array's string).
        val config = Servers.parse(awg).single()
        // The bare config takes its name from the Name comment and gets the same id as the link
        // carrying the same config, so the id does not depend on the name.
        assertEquals("Дом AWG" to link.id, config.name to config.id)
        // The whole body is Base64. After decoding, the second line is a JSON array whose string
        // element is itself a link, and its socks5 scheme is reported as SOCKS.
        val encoded = Servers.parse(b64("trojan://p@t.example:443#A\n[\"socks5://s.example:1080#B\"]"))
        assertEquals(listOf("TROJAN", "SOCKS"), encoded.map { it.protocol })
    }

    /**
     * Domestic DNS has both a plain IP and a DoH URL, remote only a URL; one group blocks a domain
     * and one sends a private IP range direct.
     */
    private val profile = JSONObject("""{
        "dns": {"domestic": {"ip": "77.88.8.8", "url": "https://77.88.8.8/dns-query"}, "remote": {"url": "https://1.1.1.1/dns-query"}},
        "groups": [{"field": "domain", "action": "block", "values": ["domain:ads.example"]},
                   {"field": "ip", "action": "direct", "values": ["192.168.0.0/16"]}],
        "hosts": {}, "domain_strategy": "IPIfNonMatch"}""")

    /**
     * Turns the routing rules array into a list so order-sensitive lookups can run over it.
     */
    private fun rules(config: JSONObject) = config.getJSONObject("routing").getJSONArray("rules").let { array -> List(array.length(), array::getJSONObject) }

    private fun JSONArray?.strings() = this?.let { array -> List(array.length(), array::getString) }.orEmpty()

    /**
     * Takes the first rule that lists the value, so rule order decides the answer; a rule without
     * outboundTag reports its balancerTag.
     */
    private fun List<JSONObject>.routeOf(field: String, value: String) =
        first { value in it.optJSONArray(field).strings() }.let { it.optString("outboundTag", it.optString("balancerTag")) }

    @Test
    fun coreConfigRoutesAddressRules() {
        val server = Servers.parse("vless://u@vless.example:443#X").single()
        // Excluded sites go direct; the service's VPN list (the blank route) goes to the proxy; profile groups apply.
        val excluded = RoutingRules(siteMode = "exclude", sites = listOf("example.org", "10.0.0.0/8"),
            serviceVpn = listOf("vpn.example"), serviceDirect = listOf("direct.example"), profile = profile)
        // Passing ControlRoute.PORT adds the kvn-control inbound, which the next lines expect as
        // HTTP on that port after the socks and client-health inbounds.
        val config = JSONObject(Servers.coreConfig(server, routing = excluded, controlPort = ControlRoute.PORT))
        val inbounds = config.getJSONArray("inbounds").let { array -> List(array.length(), array::getJSONObject) }
        assertEquals(listOf("kvn-socks", "kvn-client-health", "kvn-control"), inbounds.map { it.getString("tag") })
        assertEquals("http" to ControlRoute.PORT, inbounds[2].getString("protocol") to inbounds[2].getInt("port"))
        val list = rules(config)
        // The first rule handles the health and control inbounds, ahead of every site rule.
        assertEquals(listOf("kvn-client-health", "kvn-control"), list.first().getJSONArray("inboundTag").strings())
        // The service's own domain is routed through the proxy as an exact full: match, although
        // no list given here names it.
        assertEquals("kvn-outbound-0", list.routeOf("domain", "full:service.example"))
        // Site entries gain a domain: prefix, IP ranges land in ip rules, and in exclude mode both
        // go direct.
        assertEquals("kvn-client-direct", list.routeOf("domain", "domain:example.org"))
        assertEquals("kvn-client-direct", list.routeOf("ip", "10.0.0.0/8"))
        assertEquals("kvn-outbound-0", list.routeOf("domain", "domain:vpn.example"))
        assertEquals("kvn-client-direct", list.routeOf("domain", "domain:direct.example"))
        // Profile groups keep their action: block maps to kvn-profile-block and direct to the
        // shared kvn-client-direct tag.
        assertEquals("kvn-profile-block", list.routeOf("domain", "domain:ads.example"))
        assertEquals("kvn-client-direct", list.routeOf("ip", "192.168.0.0/16"))
        // With a profile, the first outbound is kvn-profile-fallback.
        assertEquals("kvn-profile-fallback", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        // The profile's domain_strategy is copied into routing as domainStrategy.
        assertEquals("IPIfNonMatch", config.getJSONObject("routing").getString("domainStrategy"))
        // Domains resolve through the resolver of their route; the remote resolver comes last.
        val dns = config.getJSONObject("dns").getJSONArray("servers")
        // All entries but the last are resolver objects with a domains list; the last is the bare
        // remote URL string.
        val resolvers = (0 until dns.length() - 1).map(dns::getJSONObject)
        fun resolver(domain: String) = resolvers.first { domain in it.getJSONArray("domains").strings() }.getString("address")
        // Direct domains use the domestic DoH URL rather than its plain IP, and VPN domains use
        // the remote URL.
        assertEquals("https://77.88.8.8/dns-query", resolver("domain:example.org"))
        assertEquals("https://1.1.1.1/dns-query", resolver("domain:vpn.example"))
        assertEquals("https://1.1.1.1/dns-query", dns.getString(dns.length() - 1))

        // Included sites go through the VPN and everything else direct; without a profile DNS goes to the VPN.
        val included = JSONObject(Servers.coreConfig(server, routing = RoutingRules(siteMode = "include", sites = listOf("only.example"))))
        val onlyList = rules(included)
        assertEquals("kvn-outbound-0", onlyList.routeOf("domain", "domain:only.example"))
        // Without a profile, port 53 traffic goes through the proxy.
        assertTrue(onlyList.any { it.optString("port") == "53" && it.optString("outboundTag") == "kvn-outbound-0" })
        // The final rule sends all remaining TCP and UDP direct, which makes include mode a list
        // of the only sites that use the VPN.
        assertEquals("kvn-client-direct" to "tcp,udp", onlyList.last().getString("outboundTag") to onlyList.last().getString("network"))
        // An include list with no sites is refused with an IllegalArgumentException carrying the
        // user-facing text.
        val error = assertThrows(IllegalArgumentException::class.java) { Servers.coreConfig(server, routing = RoutingRules(siteMode = "include")) }
        assertEquals("Добавьте сайты или выключите правила сайтов.", error.message)
        // Without rules the profile's own routing stays and no client rules are added.
        assertFalse(JSONObject(Servers.coreConfig(server)).has("routing"))
    }

    @Test
    fun domainsNormalizesHostsAndAddresses() {
        // Covers comments, case, a wildcard prefix, a trailing dot, a full URL, an
        // internationalized name, IPv4 and IPv6 with and without prefix, bracketed IPv6, a
        // duplicate and a blank line.
        val text = listOf(
            "# comment", "Example.COM", "*.Sub.Example.org.", "https://www.site.example/path?q=1", "пример.рф",
            "192.168.1.77/24", "10.1.2.3", "2001:db8::1/32", "[2001:db8::5]", "example.com", "",
        ).joinToString("\n")
        assertEquals(
            listOf("example.com", "sub.example.org", "www.site.example", "xn--e1afmkfd.xn--p1ai",
                "192.168.1.0/24", "10.1.2.3", "2001:db8:0:0:0:0:0:0/32", "2001:db8:0:0:0:0:0:5"),
            RoutingRules.domains(text),
        )
        // Each input must throw with exactly this message, and runCatching yields null when
        // nothing throws, which fails the comparison. Rejected are a single-label name, an octet
        // over 255, a prefix over 32, a prefix on a name, and 2001 entries against the 2000 limit.
        mapOf(
            "localhost" to "Неверный адрес: localhost",
            "300.1.1.1" to "Неверный IP: 300.1.1.1",
            "10.0.0.0/33" to "Неверная подсеть: 10.0.0.0/33",
            "example.com/24" to "Неверная подсеть: example.com/24",
            (1..2001).joinToString("\n") { "s$it.example" } to "В одном списке можно сохранить до 2000 сайтов.",
        ).forEach { (input, message) ->
            assertEquals(message, runCatching { RoutingRules.domains(input) }.exceptionOrNull()?.message)
        }
    }
}
