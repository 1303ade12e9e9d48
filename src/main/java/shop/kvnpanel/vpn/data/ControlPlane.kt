/*
 * Builds an ordered list of connection factories for a URL and hands them to ConnectionAttempts,
 * so a request falls back across networks. The port read from ControlRoute decides whether only
 * the local proxy route is used. ConnectivityManager supplies the non-VPN networks; with a null
 * context only the default route remains.
 */
package shop.kvnpanel.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

// Маршруты control-plane. Пока активен локальный порт туннеля, HTTPS-запросы к своему
// хосту идут только через него. Иначе по порядку: активная сеть без VPN, системный
// маршрут по умолчанию, затем остальные сети без VPN с интернетом (проверенные раньше).
object ControlPlane {
    private fun routes(
        url: URL,
        context: Context?,
    ): List<() -> HttpURLConnection> {
        val tunnelPort = ControlRoute.port.value
        // With the port at 10810 and an HTTPS URL on service.example, the list holds just the
        // proxy route, so a refused proxy ends the request instead of falling back to a direct
        // network.
        if (tunnelPort != 0 &&
            url.protocol == "https" &&
            url.host == "service.example"
        ) {
            return listOf {
                url.openConnection(
                    Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnelPort)),
                ) as HttpURLConnection
            }
        }

        val manager = context?.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = manager?.activeNetwork
        // Only a non-VPN active network gets its own bound route; a VPN active network leaves the
        // default route first.
        val hasDirectRoute =
            activeNetwork != null &&
                manager
                    ?.getNetworkCapabilities(activeNetwork)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
        val boundRoutes =
            (manager?.allNetworks ?: emptyArray())
                .filter { candidate ->
                    val capabilities = manager?.getNetworkCapabilities(candidate) ?: return@filter false
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }.sortedByDescending { candidate ->
                    val capabilities = manager?.getNetworkCapabilities(candidate)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                }.distinct()

        return buildList {
            // The !! holds because hasDirectRoute is true only when activeNetwork is non-null.
            if (hasDirectRoute) add { activeNetwork!!.openConnection(url) as HttpURLConnection }
            add { url.openConnection() as HttpURLConnection }
            // The active network is dropped here because it already leads the list; for example,
            // active Wi-Fi plus mobile data gives Wi-Fi, default, then mobile.
            boundRoutes
                .filter { candidate -> candidate != activeNetwork }
                .forEach { candidate -> add { candidate.openConnection(url) as HttpURLConnection } }
        }
    }

    // Открывает соединение первым маршрутом, без вызова `connect()`.
    fun connection(
        url: URL,
        context: Context?,
    ): HttpURLConnection = routes(url, context).first().invoke()

    // Перебирает маршруты, пока соединение не установится; ошибка после установки не повторяется.
    fun <T> request(
        url: URL,
        context: Context?,
        configure: (HttpURLConnection) -> Unit,
        exchange: (HttpURLConnection) -> T,
    ): T = ConnectionAttempts.execute(routes(url, context), configure, exchange)
}
