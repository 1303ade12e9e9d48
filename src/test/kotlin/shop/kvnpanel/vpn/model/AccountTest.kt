package shop.kvnpanel.vpn.model

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.data.AppVisibility

@RunWith(RobolectricTestRunner::class)
class AccountTest : ModelTest() {
    @Test
    fun loadAndRefresh() {
        val model = signedIn(kind = "free")
        val servers = model.state.value.servers
        // The server list follows the catalog's node order, includes a native server and is cached
        // in the store next to routing defaults.
        assertEquals(server.catalog.nodeOrder, servers.map { it.id })
        assertTrue(servers.any { it.native })
        assertEquals(servers.size, JSONArray(model.store.read("servers")).length())
        assertTrue(model.store.read("routingDefaults").isNotBlank())
        // A server whose id changed keeps its favorite, selection and stored latency.
        val moved = servers.first { !it.native }
        // The stored list now knows this server only as old, and favorite and selection point at
        // old, while latency is stored under the new id. The refresh must carry them over to the
        // new id.
        model.store.write("servers", JSONArray().put(moved.copy(id = "old").json()).toString())
        model.store.replaceFavorites(setOf("old"))
        model.select("old")
        model.store.setSetting("latency.${moved.id}", "42")
        model.store.setSetting("latencyKind.${moved.id}", "profile-v2")
        model.refresh()
        // After the refresh, selection and favorite follow the server to its new id, and the
        // stored 42 ms latency is shown.
        until { model.state.value.selected == moved.id && !model.state.value.loading }
        assertEquals(setOf(moved.id), model.state.value.favorites)
        assertEquals(42L, model.state.value.latencies[moved.id])
        // Access is re-checked after 30 s; a new catalog revision reloads.
        server.catalogRevision = "2"
        // 31 s puts the access check past its 30 s interval, so refreshIfNeeded fetches access and
        // sees revision 2.
        idle(31_000)
        model.refreshIfNeeded()
        until { model.state.value.access.optString("catalog_revision") == "2" && !model.state.value.loading }
        // The access poller merges the stored device gate while visible.
        AppVisibility.set(true)
        until { !model.state.value.loading }
        // The device gate is written straight into the store; the poller must read it and merge
        // can_connect false into the shown access.
        model.store.write("deviceAccess", JSONObject().put("can_connect", false).put("device_reason", "device_revoked").toString())
        until { !model.state.value.access.optBoolean("can_connect", true) }
        AppVisibility.set(false)
        // Autoconnect after a refresh when it is on.
        model.store.setSetting("autoconnect", "true")
        model.refresh()
        // With autoconnect on, the refresh is expected to start the VPN service with the
        // kvn.connect action.
        until { shadowOf(app).nextStartedService?.action == "kvn.connect" }
        // A 401 signs out.
        server.reset()
        // Five minutes pass before refreshIfNeeded contacts the server again after its reset.
        idle(5 * 60_000)
        model.refreshIfNeeded()
        until { !model.state.value.authenticated }
        // Signing out also clears the server list.
        assertTrue(model.state.value.servers.isEmpty())
    }

    @Test
    fun paymentsPromoAndDevices() {
        val model = signedIn(kind = "free")
        var link = ""
        // Orders a 30-day plan at 199; the callback receives the payment link.
        model.pay(JSONObject().put("key", "month").put("amount", 199).put("days", 30)) { link = it }
        until { link.isNotEmpty() && !model.state.value.loading }
        assertTrue(link.startsWith("https://cabinet.example/pay/"))
        assertNotNull(model.state.value.payment)
        // Eight seconds pass with the order unpaid, and access stays free.
        idle(8_000)
        assertEquals("free", model.state.value.access.optString("kind"))
        // Marks the last order paid on the server. The model must then report it, drop the pending
        // payment and switch access to paid.
        server.setPaid(server.lastOrderId()!!)
        until { model.state.value.message == "Оплата получена. Подписка обновлена." }
        assertNull(model.state.value.payment)
        until { model.state.value.access.optString("kind") == "paid" }
        // An unknown code and a known 7-day code each give their own message.
        model.promo("nope")
        until { model.state.value.message == "Промокод не найден." }
        model.promo("KVN7")
        until { model.state.value.message == "Промокод применён: +7 дн." }
        model.loadPayments()
        until { model.state.value.payments.length() == 1 }
        until { !model.state.value.loading }
        // Revoking the only device empties the list and removes the connect permission from
        // access.
        model.revokeDevice(model.state.value.devices.getJSONObject(0).getLong("id"))
        until { model.state.value.devices.length() == 0 && !model.state.value.loading }
        assertFalse(model.state.value.access.optBoolean("can_connect"))
    }

    @Test
    fun announcementsComeBackWithANewRevision() {
        val model = signedIn()
        model.refreshContent(force = true)
        until { model.notices.value.isNotEmpty() }
        // Dismissing hides the notice at once.
        model.dismissNotice(model.notices.value.single())
        assertTrue(model.notices.value.isEmpty())
        model.refreshContent(force = true)
        // A forced refresh with the same revision must not bring the dismissed notice back,
        // checked after two seconds.
        idle(2_000)
        assertTrue(model.notices.value.isEmpty())
        // Changing the revision on the server makes the announcement show again.
        server.announcements.single().put("revision", "2")
        model.refreshContent(force = true)
        until { model.notices.value.isNotEmpty() }
    }

    @Test
    fun logoutKeepsOnlyFavorites() {
        val model = signedIn()
        val favorite = model.state.value.servers.first()
        model.favorite(favorite)
        // The session cookie is also placed in WebView's CookieManager as cabinet_sess, so the
        // test can check that logout removes it there too.
        val session = model.store.read("cookie")
        CookieManager.getInstance().setCookie("https://cabinet.example", "cabinet_sess=$session")
        model.logout()
        until { !model.state.value.authenticated && !model.state.value.loading }
        // Favorites survive logout, while the stored cookie, cabinet data and server list become
        // empty strings and the VPN is stopped with kvn.stop.
        assertEquals(setOf(favorite.id), model.state.value.favorites)
        assertTrue(model.state.value.servers.isEmpty())
        listOf("cookie", "cabinet", "servers").forEach { assertEquals("", model.store.read(it)) }
        assertFalse(CookieManager.getInstance().getCookie("https://cabinet.example").orEmpty().contains(session))
        assertEquals("kvn.stop", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun cabinetSessionIsAdopted() {
        val model = signedIn()
        server.addAccount("other@kvn.example", "secret2")
        // Signs in a second account with a direct HTTP call and takes its session value from
        // Set-Cookie, between the first equals sign and the following semicolon.
        val other = (URL("https://service.example/api/email/password-login").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("""{"email":"other@kvn.example","password":"secret2"}""".toByteArray()) }
            getHeaderField("Set-Cookie").substringAfter('=').substringBefore(';')
        }
        // Syncing the session the model already has, or an empty one, must leave the very same
        // state object, not an equal copy.
        val before = model.state.value
        model.syncCabinetSession(model.store.read("cookie"))
        model.syncCabinetSession("")
        assertSame(before, model.state.value)
        // A different session is adopted: the cabinet shows the other account, its servers load
        // and the stored cookie is replaced.
        model.syncCabinetSession(other)
        until { model.state.value.cabinet.optString("email") == "other@kvn.example" && model.state.value.servers.isNotEmpty() }
        assertEquals(other, model.store.read("cookie"))
    }
}
