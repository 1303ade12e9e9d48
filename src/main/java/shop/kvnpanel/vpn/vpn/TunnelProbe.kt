/*
 * Checks whether HTTPS endpoints can be reached, either directly or through a SOCKS5 proxy on a
 * given port, and measures how long one request takes. The public probes hand a list of URLs to
 * race, which starts one coroutine per URL and returns the first latency in milliseconds. Each
 * attempt goes to exchange, which runs blocking socket work on a daemon thread pool and resumes
 * the suspended coroutine with the result. One deadline in nanoseconds, taken from the budget,
 * bounds every connect, read and handshake step.
 */
package shop.kvnpanel.vpn.vpn

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

object TunnelProbe {

    val urls = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    // kvn.nativeProbeUrls (comma-separated) points the checks elsewhere, e.g. at a local stand-in.
    private val nativeUrls = System.getProperty("kvn.nativeProbeUrls")?.split(',')?.map(String::trim) ?: listOf(
        "https://1.1.1.1/cdn-cgi/trace",
        "https://1.0.0.1/cdn-cgi/trace",
    )

    /**
     * Blocking socket work runs here instead of on coroutine threads; with 12 threads, further
     * attempts queue. Daemon threads do not keep the JVM alive.
     */
    private val workers = Executors.newFixedThreadPool(12) { runnable ->
        Thread(runnable, "vpn-probe").apply { isDaemon = true }
    }

    /**
     * Routes each request through the SOCKS5 proxy listening on port and returns the fastest
     * latency in milliseconds.
     */
    suspend fun socks(port: Int, budget: Long = 5_000) =
        race(budget) { url -> request(url, port, budget) }

    suspend fun direct(budget: Long = 5_000) =
        race(budget) { url -> request(url, null, budget) }

    /**
     * Same as direct, but against nativeUrls, which the system property can replace.
     */
    suspend fun native(budget: Long = 5_000) =
        race(budget, nativeUrls) { url -> request(url, null, budget) }

    // Probes all endpoints in parallel; the first success wins, failure only when every endpoint failed.
    private suspend fun race(
        budget: Long,
        endpoints: List<String> = urls,
        call: suspend (String) -> Long,
    ): Long = supervisorScope {
        val winner = CompletableDeferred<Long>()
        // Counts failures so that only the last failing endpoint completes winner exceptionally,
        // carrying that endpoint's error. With an empty endpoint list, winner is never completed
        // and await ends only when the timeout fires.
        val failed = AtomicInteger()
        val jobs = endpoints.map { endpoint ->
            launch {
                try {
                    // complete is ignored once a value is set, so later successes cannot replace
                    // the first one.
                    winner.complete(call(endpoint))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (failed.incrementAndGet() == endpoints.size) {
                        winner.completeExceptionally(error)
                    }
                }
            }
        }
        try {
            withTimeout(budget) { winner.await() }
        } finally {
            // Cancels the losing requests whether the await succeeded, failed or timed out. Their
            // cancellation closes their sockets.
            jobs.forEach { it.cancel() }
        }
    }

    suspend fun fetch(address: String, port: Int? = null, budget: Long = 5_000): String =
        withTimeout(budget) { exchange(address, port, budget, true).body }

    internal suspend fun request(url: String, port: Int?, budget: Long): Long =
        exchange(url, port, budget, false).elapsed

    internal data class Response(val elapsed: Long, val body: String)

    internal suspend fun exchange(
        url: String,
        port: Int?,
        budget: Long,
        readBody: Boolean,
    ): Response = suspendCancellableCoroutine { continuation ->
        val socket = Socket()
        val task = workers.submit {
            val start = System.nanoTime()
            // Budget is in milliseconds. For example, 5_000 becomes 5_000_000_000 ns after start.
            val deadlineAt = start + budget * 1_000_000
            try {
                val target = URL(url)
                // remaining never goes below 1 ms, because a socket timeout of 0 would block
                // without limit.
                socket.soTimeout = deadlineAt.remaining()
                socket.connect(
                    InetSocketAddress(
                        target.host.takeIf { port == null } ?: "",
                        port ?: 443,
                    ),
                    deadlineAt.remaining(),
                )
                // With a port given, the connection goes through a SOCKS5 proxy first.
                if (port != null) {
                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    // SOCKS5 greeting: version 5, one auth method, no authentication. The reply
                    // must be 5, 0.
                    output.write(byteArrayOf(5, 1, 0))
                    output.flush()
                    check(input.exact(socket, deadlineAt, 2).contentEquals(byteArrayOf(5, 0))) {
                        "SOCKS: ошибка согласования."
                    }
                    val name = target.host.toByteArray(Charsets.UTF_8)
                    // CONNECT request by domain name (address type 3). The final two bytes encode
                    // port 443 big-endian: 1*256 + 187 = 443.
                    output.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf(1, 187.toByte()))
                    output.flush()
                    val header = input.exact(socket, deadlineAt, 4)
                    check(header[0].toInt() == 5 && header[1].toInt() == 0) {
                        "SOCKS: сервер не открыл соединение."
                    }
                    val tail = when (header[3].toInt()) {
                        1 -> 4
                        3 -> input.exact(socket, deadlineAt, 1)[0].toInt() and 255
                        4 -> 16
                        else -> error("SOCKS: неверный ответ.")
                    }
                    input.exact(socket, deadlineAt, tail + 2)
                }
                // Layers TLS over the socket already connected through the proxy. Passing true
                // means closing tlsSocket also closes socket.
                val tlsSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                    socket,
                    target.host,
                    443,
                    true,
                ) as SSLSocket
                val body = tlsSocket.use { tls ->
                    tls.soTimeout = deadlineAt.remaining()
                    tls.sslParameters = tls.sslParameters.apply {
                        // Turns on hostname checking against the certificate; without this
                        // setting, SSLSocket does not verify the host name.
                        endpointIdentificationAlgorithm = "HTTPS"
                    }
                    tls.startHandshake()
                    tls.soTimeout = deadlineAt.remaining()
                    tls.outputStream.write(
                        ("GET ${target.file} HTTP/1.1\r\n" +
                            "Host: ${target.host}\r\n" +
                            "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8),
                    )
                    tls.outputStream.flush()
                    val reader = tls.inputStream.bufferedReader()
                    val first = reader.readLine().orEmpty()
                    // The status code is the second space-separated token, so "HTTP/1.1 204 No
                    // Content" passes.
                    check(first.split(' ').getOrNull(1) in setOf("200", "204")) {
                        "VPN не передаёт данные: $first"
                    }
                    if (!readBody) return@use ""
                    var length: Int? = null
                    var header = 0
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Adds up header line lengths without terminators and fails once they
                        // reach 8192 characters.
                        header += line.length
                        check(header < 8192)
                        if (line.isBlank()) break
                        if (line.startsWith("Content-Length:", true)) {
                            length = line.substringAfter(':').trim().toIntOrNull()
                        }
                    }
                    // The body is capped at 128 characters. For example, Content-Length 300 reads
                    // 128, a negative value reads 0, and a missing header reads up to 128 or until
                    // the stream ends.
                    val size = (length ?: 128).coerceIn(0, 128)
                    CharArray(size).let { chars ->
                        var total = 0
                        while (total < size) {
                            val read = reader.read(chars, total, size - total)
                            if (read < 0) break
                            total += read
                        }
                        String(chars, 0, total)
                    }
                }
                // Elapsed time covers connect, the SOCKS exchange, the TLS handshake and the
                // response.
                continuation.resume(Response((System.nanoTime() - start) / 1_000_000, body))
            } catch (error: Exception) {
                continuation.resumeWithException(error)
            } finally {
                runCatching { socket.close() }
            }
        }
        /**
         * Closing the socket interrupts the worker's blocking read or connect, which cancel(true)
         * alone may not do.
         */
        continuation.invokeOnCancellation {
            runCatching { socket.close() }
            task.cancel(true)
        }
    }

    private fun Long.remaining(): Int =
        ((this - System.nanoTime()) / 1_000_000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()

    private fun InputStream.exact(
        socket: Socket,
        deadlineAt: Long,
        length: Int,
    ): ByteArray {
        val output = ByteArray(length)
        var total = 0
        while (total < length) {
            socket.soTimeout = deadlineAt.remaining()
            val read = read(output, total, length - total)
            // A zero or negative read counts as end of stream, so a short reply fails instead of
            // looping.
            if (read <= 0) error("SOCKS: соединение закрыто.")
            total += read
        }
        return output
    }
}
