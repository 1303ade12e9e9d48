/*
 * Tries connection routes in order until one connects, then runs a single exchange on it. Failures
 * while opening, configuring or connecting move on to the next route; once connected, the
 * exchange's result or error is final.
 */
package shop.kvnpanel.vpn.data

import java.io.IOException
import java.net.HttpURLConnection

object ConnectionAttempts {
    fun <T> execute(
        routes: List<() -> HttpURLConnection>,
        configure: (HttpURLConnection) -> Unit,
        exchange: (HttpURLConnection) -> T,
    ): T {
        var lastError: IOException? = null
        for (route in routes) {
            var connection: HttpURLConnection? = null
            try {
                connection = route()
                configure(connection)
                connection.connect()
            } catch (error: IOException) {
                lastError = error
                connection?.disconnect()
                continue
            } catch (error: Exception) {
                connection?.disconnect()
                throw error
            }

            try {
                return exchange(connection)
            } finally {
                connection.disconnect()
            }
        }
        // An empty route list ends with the generic IOException.
        throw lastError ?: IOException("No available network")
    }
}
