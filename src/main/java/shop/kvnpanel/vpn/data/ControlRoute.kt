/*
 * Holds the port that control-plane requests use, where 0 means no tunnel, and exposes it as a
 * StateFlow read by ControlPlane.
 */
package shop.kvnpanel.vpn.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ControlRoute {
    // Порт локального HTTP-входа туннеля.
    const val PORT = 10810

    // Текущий порт для запросов control-plane; 0 — туннельный маршрут не активен.
    private val mutable = MutableStateFlow(0)
    val port: StateFlow<Int> = mutable.asStateFlow()

    /**
     * Both setters change the value and notify HttpTraffic only on an actual change, so repeated
     * calls do nothing.
     */
    fun activate() {
        if (mutable.value != PORT) {
            mutable.value = PORT
            HttpTraffic.networkChanged()
        }
    }

    fun clear() {
        if (mutable.value != 0) {
            mutable.value = 0
            HttpTraffic.networkChanged()
        }
    }
}
