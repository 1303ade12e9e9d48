/*
 * Tracks the connections opened under one generation so they can be cancelled together. After
 * stop, check throws InterruptedIOException, and close disconnects every attached connection.
 */
package shop.kvnpanel.vpn.data

import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

class HttpLease(val generation: Long) {
    @Volatile
    private var stopped = false
    private val connections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    fun check() {
        if (stopped) throw InterruptedIOException("Network request cancelled")
    }

    fun attach(connection: HttpURLConnection) {
        // Adding before checking keeps a connection attached after stop tracked for close, even
        // though the call then throws.
        connections += connection
        check()
    }

    fun stop() {
        stopped = true
    }

    fun close() {
        connections.forEach { runCatching { it.disconnect() } }
        connections.clear()
    }
}
