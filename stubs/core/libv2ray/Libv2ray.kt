// Stand-in for the Xray core library (libv2ray), written for this project: it serves the config's socks
// and http (CONNECT) inbounds on 127.0.0.1 and connects onward directly once the routed outbound's server answers.
package libv2ray

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object Libv2ray {
    /**
     * In this stub, initCoreEnv ignores both arguments, unlike the real library, which uses them
     * to set the core's asset location and XUDP key.
     */
    @JvmStatic fun initCoreEnv(assetPath: String, key: String) = Unit

    @JvmStatic fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    private val open = ConcurrentHashMap.newKeySet<Closeable>()
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    @Volatile private var config = JSONObject()
    private val acceptors = mutableListOf<Thread>()
    @Volatile private var running = false

    /** Serves the socks and http inbounds; fd (the tunnel descriptor) is ignored: no packets are read. */
    @Synchronized
    fun startLoop(configText: String, fd: Int) {
        check(!running) { "Core is already running." }
        config = JSONObject(configText)
        running = true
        try {
            for (inbound in config.optJSONArray("inbounds").objects()) {
                val protocol = inbound.optString("protocol")
                if (protocol != "socks" && protocol != "http") continue
                val tag = inbound.optString("tag")
                val server = ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName("127.0.0.1")).also { open += it }
                acceptors += thread(isDaemon = true, name = "core-$tag") {
                    while (true) {
                        val client = runCatching { server.accept() }.getOrNull() ?: break
                        open += client
                        if (!running) close(client)
                        thread(isDaemon = true, name = "core-$tag-client") {
                            runCatching { if (protocol == "socks") socks(client, tag) else connect(client, tag) }
                            close(client)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            closeAll()
            throw error
        }
        handler.startup()
    }

    @Synchronized
    fun stopLoop() {
        if (!running) return
        closeAll()
        handler.shutdown()
    }

    // A listening port is released only once its blocked accept has returned, so the threads are joined.
    private fun closeAll() {
        running = false
        open.toList().forEach(::close)
        acceptors.forEach { it.join(1_000) }
        acceptors.clear()
    }

    /** Bytes through outbound [tag] since the last query; [direct] is "uplink" or "downlink". Reading resets it. */
    fun queryStats(tag: String, direct: String): Long = counters["$tag>>>$direct"]?.getAndSet(0) ?: 0L

    private fun socks(client: Socket, inbound: String) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        check(input.read() == 5)
        input.bytes(input.readUnsignedByte())
        output.write(byteArrayOf(5, 0))
        val request = input.bytes(4)
        val host = when (request[3].toInt()) {
            1 -> InetAddress.getByAddress(input.bytes(4)).hostAddress
            3 -> String(input.bytes(input.readUnsignedByte()), Charsets.UTF_8)
            4 -> InetAddress.getByAddress(input.bytes(16)).hostAddress
            else -> error("SOCKS address type")
        }
        val port = input.readUnsignedShort()
        val remote = if (request[1].toInt() == 1) runCatching { dial(inbound, host, port) }.getOrNull() else null
        val code = if (request[1].toInt() != 1) 7 else if (remote == null) 5 else 0
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        remote?.let { relay(client, it.first, it.second) }
    }

    private fun connect(client: Socket, inbound: String) {
        val input = client.getInputStream()
        val request = input.line().split(' ')
        while (input.line().isNotEmpty()) Unit
        val authority = request.getOrNull(1).orEmpty()
        val port = authority.substringAfterLast(':').toIntOrNull()
        val remote = if (request[0] == "CONNECT" && port != null) {
            runCatching { dial(inbound, authority.substringBeforeLast(':').removeSurrounding("[", "]"), port) }.getOrNull()
        } else null
        val status = if (request[0] != "CONNECT") "405 Method Not Allowed" else if (remote == null) "502 Bad Gateway" else "200 Connection established"
        client.getOutputStream().write("HTTP/1.1 $status\r\n${if (remote == null) "Content-Length: 0\r\n" else ""}\r\n".toByteArray())
        remote?.let { relay(client, it.first, it.second) }
    }

    /** Routes the request, checks the outbound's server with a TCP connect, then connects directly. */
    private fun dial(inbound: String, host: String, port: Int): Pair<Socket, String> {
        val outbound = route(inbound, host, port, 0)
        when (outbound.optString("protocol")) {
            "freedom" -> Unit
            "blackhole", "dns", "loopback" -> error("Blocked by ${outbound.optString("tag")}")
            else -> server(outbound)?.let { address -> Socket().use { it.connect(address, 5_000) } }
        }
        val remote = Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
        return remote to outbound.optString("tag")
    }

    private fun server(outbound: JSONObject): InetSocketAddress? {
        val settings = outbound.optJSONObject("settings") ?: return null
        val entry = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0) ?: settings
        val address = entry.optString("address").takeIf(String::isNotEmpty) ?: return null
        return InetSocketAddress(address, entry.optInt("port"))
    }

    private fun route(inbound: String, host: String, port: Int, depth: Int): JSONObject {
        val outbounds = config.optJSONArray("outbounds").objects()
        val routing = config.optJSONObject("routing")
        val rule = routing?.optJSONArray("rules").objects().firstOrNull { matches(it, inbound, host, port) }
        val tag = rule?.optString("outboundTag")?.takeIf(String::isNotEmpty)
            ?: rule?.optString("balancerTag")?.let { name ->
                val balancer = routing?.optJSONArray("balancers").objects().firstOrNull { it.optString("tag") == name }
                val selector = balancer?.optJSONArray("selector").strings()
                // This stub always takes the first outbound whose tag starts with a selector
                // prefix, while Xray's balancer picks among all matches by its strategy, which is
                // random by default.
                outbounds.map { it.optString("tag") }.firstOrNull { tag -> selector.any { tag.startsWith(it) } }
                    ?: balancer?.optString("fallbackTag")
            }
        // Without a matching rule Xray uses the first outbound.
        val outbound = (if (tag == null) outbounds.firstOrNull() else outbounds.firstOrNull { it.optString("tag") == tag })
            ?: error("No outbound ${tag.orEmpty()}")
        val loop = outbound.optJSONObject("settings")?.optString("inboundTag").orEmpty()
        return if (outbound.optString("protocol") == "loopback" && depth < 8) route(loop, host, port, depth + 1) else outbound
    }

    // Conditions this stand-in does not evaluate (protocol, source, user, attrs, geo lists) never match.
    private fun matches(rule: JSONObject, inbound: String, host: String, port: Int): Boolean =
        (!rule.has("inboundTag") || inbound in rule.optJSONArray("inboundTag").strings()) &&
            (!rule.has("domain") || rule.optJSONArray("domain").strings().any { domain(it, host) }) &&
            (!rule.has("ip") || rule.optJSONArray("ip").strings().any { ip(it, host) }) &&
            (!rule.has("port") || rule.get("port").toString().split(',').any { range ->
                range.split('-').mapNotNull { it.trim().toIntOrNull() }.let { it.isNotEmpty() && port in it.first()..it.last() }
            }) &&
            (!rule.has("network") || "tcp" in rule.optString("network")) &&
            listOf("protocol", "source", "sourcePort", "user", "attrs").none(rule::has)

    private fun domain(value: String, host: String) = when {
        value.startsWith("full:") -> host == value.removePrefix("full:")
        value.startsWith("domain:") -> value.removePrefix("domain:").let { host == it || host.endsWith(".$it") }
        value.startsWith("regexp:") -> Regex(value.removePrefix("regexp:")).containsMatchIn(host)
        value.startsWith("keyword:") -> value.removePrefix("keyword:") in host
        else -> ':' !in value && value in host
    }

    private fun ip(value: String, host: String): Boolean {
        val literal = Regex("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")
        if (!host.matches(literal) || !value.substringBefore('/').matches(literal)) return false
        val network = InetAddress.getByName(value.substringBefore('/')).address
        val address = InetAddress.getByName(host).address
        val bits = value.substringAfter('/', "").toIntOrNull() ?: (network.size * 8)
        return network.size == address.size &&
            (0 until bits).all { (network[it / 8].toInt() xor address[it / 8].toInt()) and (0x80 shr (it % 8)) == 0 }
    }

    private fun relay(client: Socket, remote: Socket, tag: String) {
        open += remote
        val up = counters.getOrPut("$tag>>>uplink") { AtomicLong() }
        val down = counters.getOrPut("$tag>>>downlink") { AtomicLong() }
        thread(isDaemon = true, name = "core-$tag-up") { pump(client, remote, up) }
        pump(remote, client, down)
        close(remote)
    }

    private fun pump(from: Socket, to: Socket, count: AtomicLong) {
        val buffer = ByteArray(16_384)
        runCatching {
            while (true) {
                val read = from.getInputStream().read(buffer)
                if (read < 0) break
                to.getOutputStream().write(buffer, 0, read)
                count.addAndGet(read.toLong())
            }
            to.shutdownOutput()
        }
    }

    private fun close(closeable: Closeable) {
        open -= closeable
        runCatching { closeable.close() }
    }

    private fun DataInputStream.bytes(count: Int) = ByteArray(count).also(::readFully)

    private fun InputStream.line(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val next = read()
            check(next >= 0 && bytes.size() < 8192)
            if (next == '\n'.code) return bytes.toString("UTF-8").trimEnd('\r')
            bytes.write(next)
        }
    }

    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject)

    private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map(::optString)
}
