/*
 * Holds the timing constants for polling, sampling and usage reports, and tunes a core JSON
 * config. When routing has no balancers, core removes both observatory sections. Otherwise it
 * raises their probe intervals to at least five minutes through coreSlow, which parses duration
 * strings such as "1m30s" with interval.
 */
package shop.kvnpanel.vpn.vpn

import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject

object PowerPolicy {
    const val STALL_WINDOW = 20_000L
    const val REQUESTED_CHECK_GAP = 2 * 60_000L
    const val HEALTH_INTERVAL = 30_000L
    const val METER_TICK = 15_000L
    const val STALL_TX_BYTES = 512L

    fun loopInterval(appVisible: Boolean) = if (appVisible) 5_000L else 60_000L
    fun sampleInterval(interactive: Boolean) = if (interactive) 5_000L else 30_000L
    const val USAGE_REPORT = 30_000L
    const val IDLE_USAGE_REPORT = 60_000L
    /**
     * A report is due once pending usage reaches the remaining amount. It is also due after 30 s
     * if usage is pending, or after 60 s if none is. For example, pending 0 with 45 s elapsed is
     * not due.
     */
    fun reportDue(now: Long, last: Long, pending: Long, remaining: Long) = pending >= remaining || now - last >= if (pending > 0L) USAGE_REPORT else IDLE_USAGE_REPORT
    fun deviceCheckInterval(appVisible: Boolean) = if (appVisible) 60_000L else 15 * 60_000L

    fun core(config: JSONObject) {
        val balancers = config.optJSONObject("routing")?.optJSONArray("balancers")
        if (balancers == null || balancers.length() == 0) {
            config.remove("observatory")
            config.remove("burstObservatory")
            return
        }
        config.optJSONObject("observatory")?.coreSlow("probeInterval")
        config.optJSONObject("burstObservatory")?.optJSONObject("pingConfig")?.coreSlow("interval")
    }

    // An unset interval or one shorter than five minutes becomes "5m"; unparsable values are left alone.
    private fun JSONObject.coreSlow(key: String) {
        val value = optString(key)
        if (value.isBlank() || (interval(value) ?: return) < 5.minutes.inWholeMilliseconds) put(key, "5m")
    }

    private fun interval(value: String): Double? {
        val parts = "([0-9]+(?:\\.[0-9]+)?)(ms|s|m|h)".toRegex().findAll(value).toList()
        // A string with any text between or around the matched parts is rejected. So "1m30s" gives
        // 90000, but "1m 30s" gives null.
        if (parts.isEmpty() || parts.joinToString("") { it.value } != value) return null
        return parts.sumOf { part ->
            val number = part.groupValues[1].toDouble()
            when (part.groupValues[2]) {
                "ms" -> number
                "s" -> number * 1_000
                "m" -> number * 60_000
                else -> number * 3_600_000
            }
        }
    }
}
