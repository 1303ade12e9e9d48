package shop.kvnpanel.vpn.vpn

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.SecureStore

/**
 * Daily-trial traffic accounting. Keeps a running byte total per meter session and
 * reports it to /api/mobile/usage when a report is due.
 */
class DailyMeter(private val store: SecureStore) {
    private val api = Api(store)
    private var cumulativeBaseline = 0L
    private var lastSuccess = SystemClock.elapsedRealtime()
    /**
     * The access kind seen at the last reading. A change between readings means the
     * local total must not be extended with this reading.
     */
    private var previousKind: String? = store.setting("accessKind")

    /**
     * Forget the cumulative baseline: the next engine's counter starts from zero.
     */
    fun resetEngine() {
        cumulativeBaseline = 0L
        previousKind = store.setting("accessKind")
    }

    /**
     * Fold the core's cumulative counter into the running meter. When [cumulative] is
     * false the value is already a finished delta and is added as-is. Never reports.
     */
    @Synchronized
    fun record(bytes: Long, cumulative: Boolean) {
        // Cumulative readings become deltas against the last one: 1000 then 1500 adds 500; a drop
        // to 200 adds 0 and makes 200 the new baseline.
        val observed = if (cumulative) {
            (bytes - cumulativeBaseline).coerceAtLeast(0L).also { cumulativeBaseline = bytes }
        } else {
            bytes.coerceAtLeast(0L)
        }
        val kindNow = store.setting("accessKind")
        // A reading taken across an access-kind change is not added to the trial total.
        val sameKind = kindNow == previousKind
        previousKind = kindNow
        // Only a trial keeps a local total.
        if (kindNow != "free" || !sameKind) return
        val grant = runCatching { JSONObject(store.read("freeUsage")) }.getOrNull() ?: return
        val session = grant.optString("meter_session").ifBlank { return }
        // A session with no local total starts from the server's reported_bytes.
        val total = store.setting("meterTotal.$session").toLongOrNull()
            ?: grant.optLong("reported_bytes")
        if (observed > 0) store.setSetting("meterTotal.$session", (total + observed).toString())
    }

    /**
     * Throws ApiException when the trial is exhausted or the server rejects the report.
     */
    suspend fun tick(bytes: Long, cumulative: Boolean) {
        record(bytes, cumulative)
        // Only trial access is metered, and only against a known session.
        if (store.setting("accessKind") != "free") return
        val grant = runCatching { JSONObject(store.read("freeUsage")) }.getOrNull() ?: return
        val session = grant.optString("meter_session").ifBlank { return }
        val total = store.setting("meterTotal.$session").toLongOrNull()
            ?: grant.optLong("reported_bytes")

        val now = SystemClock.elapsedRealtime()
        val accrued = total - grant.optLong("reported_bytes")
        if (!PowerPolicy.reportDue(
                now,
                lastReportAt,
                accrued.coerceAtLeast(0L),
                grant.optLong("remaining_bytes")
            )
        ) return
        // Advanced before the call, so it moves even when the report fails.
        lastReportAt = now

        try {
            val reply = api.call(
                "/api/mobile/usage",
                JSONObject().put("meter_session", session).put("total_bytes", total)
            )
            lastSuccess = SystemClock.elapsedRealtime()
            // `total` is the running sum, not a delta, so a lost report needs no replay.
            // A paid reply means the trial grant has been replaced.
            if (reply.optString("kind") == "paid") {
                store.setSetting("accessKind", "paid")
                store.setSetting("accessExpires", "")
                store.write("freeUsage", "")
                return
            }
            store.write("freeUsage", reply.toString())
            // Caught below and rethrown, since 403 is not treated as transient.
            if (!reply.optBoolean("active")) throw ApiException(403, "daily_limit_reached")
        } catch (failure: ApiException) {
            // A new daily period started: adopt the new grant and restart its session
            // total from what the server has already recorded.
            if (failure.code == "new_daily_period") {
                val next = api.mobileAccess(false)
                next.remove("subscriptions")
                store.write("freeUsage", next.toString())
                store.setSetting("accessKind", next.optString("kind"))
                val carried = next.optString("meter_session")
                // Seed the new session's total with the bytes the server already counts.
                if (carried.isNotBlank()) store.setSetting("meterTotal.$carried", next.optLong("reported_bytes").toString())
                lastSuccess = SystemClock.elapsedRealtime()
                return
            }
            // Other 4xx replies are final; 408, 429, 5xx and network errors fall back to the local
            // check.
            if (failure.status in 400..499 && failure.status !in setOf(408, 429)) throw failure
            transient(grant, total, failure)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            transient(grant, total, failure)
        }
    }

    private var lastReportAt = SystemClock.elapsedRealtime()

    /**
     * Handles a failed report: fails closed when the grant is inactive or the owed
     * bytes exhaust the remaining allowance.
     */
    private fun transient(grant: JSONObject, total: Long, failure: Exception) {
        if (grant.has("active") && !grant.optBoolean("active")) {
            throw ApiException(403, "daily_limit_reached")
        }
        val owed = total - grant.optLong("reported_bytes")
        // Fails closed when owed bytes reach the allowance: remaining 1000, owed 1000 throws; a
        // missing remaining_bytes counts as 0.
        if (grant.optLong("remaining_bytes", 0L) - owed <= 0) {
            throw ApiException(403, "daily_limit_reached")
        }
        // 90 seconds without a successful report.
        if (SystemClock.elapsedRealtime() - lastSuccess > 3 * PowerPolicy.USAGE_REPORT) {
            // Reports have been failing for a while.
            Log.w("KvnMeter", "usage report pending: ${failure.javaClass.simpleName}")
        }
    }
}
