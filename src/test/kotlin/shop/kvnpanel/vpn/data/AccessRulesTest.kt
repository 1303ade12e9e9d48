package shop.kvnpanel.vpn.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import shop.kvnpanel.vpn.vpn.ConnectionPolicy
import shop.kvnpanel.vpn.vpn.DailyMeter
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    @Test
    fun mergeKeepsKindUsageAndDeviceGate() {
        val free = JSONObject().put("kind", "free").put("active", true).put("used_bytes", 5).put("note", "kept")
        val usage = JSONObject().put("kind", "free").put("used_bytes", 10).put("meter_session", "m1")
            .put("subscriptions", JSONArray()).put("node_order", JSONArray())
        val device = JSONObject().put("can_connect", false).put("device_reason", "limit").put("other", 1)
        // From usage only used_bytes and meter_session are expected in the result, not its
        // subscriptions or node_order. From the device object only can_connect and device_reason
        // are expected, not its other key. The note key survives from the current object, and
        // expires_at is added.
        val merged = AccessState.merge(free, "free", "2030-01-01", usage, device)
        // Key order matters because the whole JSON string is compared. Existing keys keep their
        // place, with used_bytes overwritten in place, and new keys are appended in the order
        // expiry, meter session, device gate.
        assertEquals("""{"kind":"free","active":true,"used_bytes":10,"note":"kept","expires_at":"2030-01-01","meter_session":"m1","can_connect":false,"device_reason":"limit"}""", merged.toString())
        // merge is expected to return a new object, leaving the input's used_bytes at 5 instead of
        // the merged 10.
        assertEquals(5, free.getInt("used_bytes"))
        // Free → paid starts over: active, no meter fields; the device gate still applies.
        assertEquals("""{"kind":"paid","active":true,"expires_at":"2031","can_connect":false,"device_reason":"limit"}""",
            AccessState.merge(merged, "paid", "2031", usage, device).toString())
        // An unknown kind copies the current object; usage of another kind is ignored.
        assertEquals(free.toString(), AccessState.merge(free, "", "2030", JSONObject().put("kind", "paid").put("x", 1), null).toString())
    }

    /**
     * Eight plain VLESS servers plus one native AmneziaWG server (it has nativeRaw), so the tests
     * can see where a native entry is placed or dropped.
     */
    private val servers = (1..8).map { Server(id = "s$it", name = "S$it", protocol = "VLESS", host = "h$it", port = 443, raw = "{}") } +
        Server(id = "awg", name = "A", protocol = "AmneziaWG 3.1", host = "a", port = 1, raw = "", nativeRaw = "[Interface]")

    /**
     * Fixes the clock at 100_000 ms with s7 as the last used server: s3 failed 30 s earlier and s2
     * 70 s earlier. Latency is known only for awg, s3, s1 and s5. Returns ids only, so whole
     * orders can be compared.
     */
    private fun candidates(selected: String = "auto", failover: Boolean = true, addressRules: Boolean = false, favorites: Set<String> = emptySet()) =
        ConnectionPolicy.candidates(
            servers, selected, failover, last = "s7", addressRules = addressRules, now = 100_000,
            latency = mapOf("s5" to 90L, "s3" to 20L, "s1" to 40L, "awg" to 10L)::get,
            failedAt = { if (it == "s3") 70_000L else if (it == "s2") 30_000L else 0L }, favorites = favorites,
        ).map { it.id }

    @Test
    fun candidatesOrderFailoverFavoritesAndLimit() {
        // Measured by latency, then the last used one, then the rest; a failure within a minute goes last; at most 6.
        assertEquals(listOf("awg", "s1", "s5", "s7", "s2", "s4"), candidates())
        // Traced default order: awg, s1, s5 (s3 is held back by its recent failure), then s7, then
        // s2, s4, s6, s8, then s3, cut to six. With address rules on, the native awg drops out, so
        // s6 fills the sixth place.
        assertEquals(listOf("s1", "s5", "s7", "s2", "s4", "s6"), candidates(addressRules = true))
        // The favorites come ahead of everything else, s3 included although its recent failure
        // would otherwise send it last.
        assertEquals(listOf("s8", "s3", "awg", "s1", "s5", "s7"), candidates(favorites = setOf("s8", "s3")))
        // With failover off, an explicit choice yields only that server.
        assertEquals(listOf("s6"), candidates(selected = "s6", failover = false))
        // An explicitly selected native server stays first even with address rules on, unlike the
        // automatic case above.
        assertEquals(listOf("awg", "s1", "s5", "s7", "s2", "s4"), candidates(selected = "awg", addressRules = true))
        // A selected server goes first and the usual order follows without it, trimmed to six, so
        // s4 is not repeated and s6 and s8 fall off.
        assertEquals(listOf("s4", "awg", "s1", "s5", "s7", "s2"), candidates(selected = "s4"))
    }

    @Test
    fun apiExceptionMessages() {
        val cases = mapOf(
            "invalid_credentials" to "Проверьте email и пароль.",
            "platega_unavailable" to "Оплата сейчас недоступна. Попробуйте позже.",
            "expired_code" to "Код неверный или истёк. Запросите новый.",
            "daily_limit_reached" to "На сегодня бесплатный пакет закончился. Новый будет в 00:00 МСК.",
            "Сервер занят" to "Сервер занят",
            "something_new" to "Сервер не ответил. Повторите попытку.",
        )
        // Known codes map to fixed Russian texts, the Cyrillic code in the table is passed through
        // as the message, and the unknown code falls back to the generic retry text.
        cases.forEach { (code, message) -> assertEquals(message, ApiException(400, code).message) }
        // The status and raw code stay available next to the translated message.
        assertEquals(401 to "unauthorized", ApiException(401, "unauthorized").let { it.status to it.code })
    }

    @Test
    fun dailyMeterCountsReportsStopsAndStartsANewPeriod() = runBlocking {
        // The meter test needs a signed-in free account; the System.nanoTime suffix keeps each
        // run's email distinct.
        val server = StandInServer.start()
        val email = "meter${System.nanoTime()}@example.org"
        val account = server.addAccount(email, "secret1", kind = "free")
        val store = SecureStore(ApplicationProvider.getApplicationContext())
        val api = Api(store)
        api.call("/api/email/password-login", JSONObject().put("email", email).put("password", "secret1"))
        // DailyMeter gets only the store, so the access kind and the free grant it works from are
        // written there first. meter_session names the period whose total is kept under meterTotal
        // plus that session.
        val access = api.mobileAccess(false)
        store.setSetting("accessKind", access.getString("kind"))
        store.write("freeUsage", access.toString())
        val session = access.getString("meter_session")
        // Re-reads the stored grant on each call, because the meter replaces it as server replies
        // arrive.
        fun grant() = JSONObject(store.read("freeUsage"))
        val meter = DailyMeter(store)
        try {
            // Cumulative readings add their deltas (a drop only moves the baseline); finished deltas add as they are.
            listOf(1000L to true, 1500L to true, 200L to true, 300L to false).forEach { (bytes, cumulative) -> meter.record(bytes, cumulative) }
            // The four readings give 1000, plus 500 for the rise to 1500, nothing for the drop to
            // 200, and 300 for the finished delta, so 1800 in total.
            assertEquals("1800", store.setting("meterTotal.$session"))
            // A report is due only after 30 s with bytes pending.
            meter.tick(0, false)
            assertEquals(0L, account.reported)
            // Robolectric's system clock is moved forward instead of sleeping, so the 30 s rule is
            // crossed at once.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
            meter.tick(0, false)
            // After the report, both the server's count and the grant's reported_bytes equal the
            // 1800 recorded.
            assertEquals(1800L to 1800L, account.reported to grant().getLong("reported_bytes"))
            // Past the daily limit the report's inactive reply stops the meter.
            server.dailyLimitBytes = 2500
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
            // The 800 handed to tick is counted on top of 1800, so the report says 2600, above the
            // limit of 2500. The server's inactive reply surfaces as the thrown ApiException.
            val stop = runCatching { meter.tick(800, false) }.exceptionOrNull() as ApiException
            assertEquals("daily_limit_reached" to 2600L, stop.code to account.reported)
            assertFalse(grant().getBoolean("active"))
            // A new daily period on the server: the new grant is taken and its total starts from what the server counts.
            server.dailyLimitBytes = 1L shl 30
            // The server switches to a new meter session named after the grant's day, with 100
            // bytes already counted on its side.
            account.meterSession = grant().getString("day") + ".next"
            account.reported = 100
            meter.tick(0, false)
            // The meter is expected to adopt the new session and seed its local total from the
            // server's 100, not carry over the old 2600.
            assertEquals(account.meterSession to "100", grant().getString("meter_session") to store.setting("meterTotal.${account.meterSession}"))
            assertEquals(true, grant().getBoolean("active"))
        } finally {
            // Restores the raised limit even when an assertion or the expected stop throws
            // earlier.
            server.dailyLimitBytes = 1L shl 30
        }
    }
}
