package shop.kvnpanel.vpn

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay
import shop.kvnpanel.vpn.vpn.Connection

// Refreshes the clock state once a second for as long as the connection stays up.
class ConnectionTimer(private val connection: Connection, val now: MutableLongState) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(connected: Boolean) {
        if (connected) {
            // Ticks until cancelled when the connection changes; a connection with no start time
            // (connectedAt 0) does not tick. When called with false, it returns at once.
            while (connection.connectedAt > 0) {
                // Elapsed realtime is monotonic and keeps counting during device sleep.
                now.longValue = SystemClock.elapsedRealtime()
                delay(1_000)
            }
        }
    }
}
