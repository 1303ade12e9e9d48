/*
 * Finds the device's public IP address, either outside the tunnel over physical networks or
 * through the tunnel via TunnelProbe. physical builds connection factories bound to non-VPN
 * internet networks, adds the default route when the active network is not a VPN, and hands them
 * to ConnectionAttempts, repeating with a second endpoint on IOException. refreshPhysical wraps
 * physical in timeout retries, publishes the result to VpnRuntime.addresses, and raises the
 * refreshing flag around the work.
 */
package shop.kvnpanel.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.NetworkCapabilities
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import shop.kvnpanel.vpn.data.ConnectionAttempts
import shop.kvnpanel.vpn.data.HttpTraffic

object ExternalIp {
    private const val endpoint = "https://api.example/api/mobile/ip"

    /**
     * Trims whitespace, then throws IllegalStateException unless the text is a literal IPv4 or
     * IPv6 address, so hostnames or error pages are rejected.
     */
    private fun valid(value: String): String {
        val address = value.trim()
        check(InetAddresses.isNumericAddress(address)) { "Не удалось определить внешний IP." }
        return address
    }

    suspend fun physical(context: Context): String = HttpTraffic.run { lease ->
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val candidates = manager.allNetworks.filter {
            val capabilities = manager.getNetworkCapabilities(it)
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val active = manager.activeNetwork
        // The default route may only be used when the active network is not a VPN.
        val activeDirect = active?.let(manager::getNetworkCapabilities)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        // Every connection is attached to the lease and gets 3-second timeouts; with redirects
        // disabled, a redirect reply fails the 200 check instead of being followed.
        fun lookup(attempts: List<() -> HttpURLConnection>): String =
            ConnectionAttempts.execute(attempts, { connection ->
                lease.attach(connection)
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Connection", "close")
            }) { connection ->
                check(connection.responseCode == 200)
                // Only a single read of up to 128 characters is parsed, so a longer body is cut
                // off before validation.
                val value = CharArray(128)
                val read = connection.inputStream.reader(Charsets.UTF_8).use { it.read(value) }
                check(read > 0)
                valid(String(value, 0, read))
            }
        // Candidates sort active first, then validated, and only two are kept; with Wi-Fi active
        // and mobile validated, the order is Wi-Fi, mobile, then the default route if
        // activeDirect.
        val attempts = candidates.sortedWith(compareByDescending<android.net.Network> { it == active }.thenByDescending { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true })
            .take(2).map { network -> { network.openConnection(URL(endpoint)) as HttpURLConnection } }
            .plus(if (activeDirect) listOf({ URL(endpoint).openConnection() as HttpURLConnection }) else emptyList())
        // If no non-VPN network exists and the active network is a VPN, this fails before any
        // request is made.
        require(attempts.isNotEmpty()) { "Нет доступной сети для проверки IP." }
        try { lookup(attempts) } catch (error: IOException) {
            lease.check()
            // Fall back to a public IP echo service.
            val address = URL("https://api4.ipify.org/")
            // The fallback builds the same list shape but orders candidates only by whether they
            // are active.
            lookup(candidates.sortedByDescending { it == active }
                .take(2).map { network -> { network.openConnection(address) as HttpURLConnection } }
                .plus(if (activeDirect) listOf({ address.openConnection() as HttpURLConnection }) else emptyList()))
        }
    }

    // Up to three attempts, retrying after a pause only on I/O timeouts.
    suspend fun refreshPhysical(context: Context) {
        VpnRuntime.addresses.update { it.copy(refreshing = true) }
        try {
            var value = ""
            var attempt = 0
            // A success on the first pass leaves value non-blank, so later passes only count up to
            // 3. Timeouts on passes 0 and 1 wait 500 ms and retry, and the third is rethrown and
            // recorded.
            while (attempt < 3) {
                if (value.isBlank()) {
                    try {
                        value = physical(context)
                    } catch (error: InterruptedIOException) {
                        // A timeout that comes from coroutine cancellation surfaces as
                        // cancellation here instead of being retried.
                        currentCoroutineContext().ensureActive()
                        if (attempt == 2) throw error
                        delay(500)
                        attempt += 1
                        continue
                    }
                }
                attempt += 1
            }
            // physicalIp changes only on success, so after a failure the previous value stays.
            VpnRuntime.addresses.update { it.copy(physicalIp = value) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Diagnostics.record(context, "physical-ip", error)
        } finally {
            VpnRuntime.addresses.update { it.copy(refreshing = false) }
        }
    }

    /**
     * Native mode passes null as the second argument and the other mode passes 10_809, and the
     * reply must pass valid.
     */
    suspend fun vpn(native: Boolean): String = valid(TunnelProbe.fetch(endpoint, if (native) null else 10_809, 7_000))
}
