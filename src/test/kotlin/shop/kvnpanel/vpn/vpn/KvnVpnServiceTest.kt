package shop.kvnpanel.vpn.vpn

import android.app.Application
import android.content.Intent
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.R
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.ControlRoute
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.data.Servers
import stubs.host.AndroidHost
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class KvnVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = SecureStore(app)
    private val stand = StandInServer.start()
    /**
     * Tests index 0 and 1, so the catalog's links must give at least two servers.
     */
    private val xray = Servers.parse(stand.catalog.links)

    @Before
    fun setUp() {
        AndroidHost.install()
        VpnRuntime.update(Connection())
        VpnRuntime.profileCheck.value = ProfileCheck()
        VpnRuntime.protection.value = ProtectionStatus()
    }

    @After
    fun tearDown() {
        start("kvn.stop")
        AndroidHost.await { AndroidHost.service == null }
        AppVisibility.set(false)
    }

    /**
     * Servers are stored as one JSON array string under the key "servers", each entry taken from
     * Server.json().
     */
    private fun save(servers: List<Server>) = store.write("servers", JSONArray(servers.map { it.json() }).toString())

    /**
     * This only records the started-service intent; onStartCommand runs once an AndroidHost step
     * delivers it.
     */
    private fun start(action: String, vararg extras: Pair<String, String>) {
        app.startService(Intent(app, KvnVpnService::class.java).setAction(action).apply { extras.forEach { putExtra(it.first, it.second) } })
    }

    private fun reach(state: ConnectionState) {
        // Waits up to 30 s while stepping AndroidHost; on failure the message shows the last
        // Connection seen.
        val reached = AndroidHost.await(30_000) { VpnRuntime.connection.value.state == state }
        assertTrue("${VpnRuntime.connection.value}", reached)
    }

    @Test
    fun connectRunsTheChosenServerThroughTheCore() {
        save(xray)
        // Selecting the second entry shows that connect follows the stored selection, not the list
        // order.
        store.setSetting("selected", xray[1].id)
        start("kvn.connect")
        reach(ConnectionState.CONNECTED)
        val connection = VpnRuntime.connection.value
        assertEquals(xray[1].id, connection.serverId)
        assertEquals(xray[1].displayName, connection.serverName)
        assertEquals(xray[1].countryName, connection.countryName)
        // latency is nullable, so a null here fails the test with an exception instead of an
        // assertion.
        assertTrue(connection.latency!! >= 0 && connection.connectedAt > 0)
        // While connected, the control route sits on its fixed port; the stop test shows it back
        // at 0.
        assertEquals(ControlRoute.PORT, ControlRoute.port.value)
        assertTrue(AndroidHost.await { shadowOf(AndroidHost.service).lastForegroundNotification.smallIcon.resId == R.drawable.ic_vpn_connected })
        assertEquals("true", store.setting("autoconnect"))
    }

    @Test
    fun failoverTriesTheNextServerOnlyWhenOn() {
        // This points at port 1 on loopback, so the connect is expected to fail.
        val down = Servers.parse("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:1?type=tcp&security=none#Down").single()
        save(listOf(down, xray[0]))
        store.setSetting("selected", down.id)
        store.setSetting("failover", "false")
        start("kvn.connect")
        // With failover off, the error stops the service without trying xray[0].
        reach(ConnectionState.ERROR)
        assertTrue(AndroidHost.await { AndroidHost.service == null })
        store.setSetting("failover", "true")
        start("kvn.connect")
        // With failover on, the down server is passed over for xray[0], and its failure is
        // recorded under connect/VLESS.
        reach(ConnectionState.CONNECTED)
        assertEquals(xray[0].id, VpnRuntime.connection.value.serverId)
        assertTrue(Diagnostics.report(app).contains("connect/VLESS"))
    }

    @Test
    fun keepsTheTunnel() {
        save(xray.take(1))
        AppVisibility.set(true)
        start("kvn.connect")
        reach(ConnectionState.CONNECTED)
        assertTrue(AndroidHost.await { VpnRuntime.addresses.value.externalIp == "127.0.0.1" })
        // Sends traffic through the socks port 10808 so the download rate can rise above zero.
        runBlocking { TunnelProbe.socks(10808) }
        assertTrue(AndroidHost.await { VpnRuntime.rates.value.download > 0 })
        // A new network asks for a health check after the switch settles.
        val service = AndroidHost.service!!
        AndroidHost.network(42)
        assertTrue(AndroidHost.await { service.requestedCheckAt > 0 && !service.checkRequest.value })
        // A failing coroutine on the service's scope is expected to reach its handler, which
        // records it under service/uncaught.
        service.scope.launch { error("boom") }
        assertTrue(AndroidHost.await { "service/uncaught: IllegalStateException: boom" in Diagnostics.report(app) })
        // onRevoke is what Android calls when VPN permission is taken away; it must turn the
        // connection OFF and stop the service.
        service.onRevoke()
        reach(ConnectionState.OFF)
        assertTrue(AndroidHost.await { AndroidHost.service == null })
    }

    @Test
    fun dailyLimitStopsTheTunnel() {
        val limit = stand.dailyLimitBytes
        stand.addAccount("meter@example.com", "secret", kind = "free")
        // A one-byte daily limit makes the free package count as used up.
        stand.dailyLimitBytes = 1
        try {
            runBlocking {
                // Logs in as the free account, then stores the mobileAccess answer under
                // freeUsage, where the connect path can read it.
                Api(store).call("/api/email/password-login", JSONObject().put("email", "meter@example.com").put("password", "secret"))
                store.write("freeUsage", Api(store).mobileAccess(false).toString())
            }
            store.setSetting("accessKind", "free")
            save(xray.take(1))
            AppVisibility.set(true)
            start("kvn.connect")
            reach(ConnectionState.ERROR)
            assertEquals("На сегодня бесплатный пакет закончился. Новый будет в 00:00 МСК.", VpnRuntime.connection.value.message)
            assertTrue(AndroidHost.await { AndroidHost.service == null })
        } finally {
            stand.dailyLimitBytes = limit
        }
    }

    @Test
    fun stopEndsTheTunnelAndTheService() {
        save(xray.take(1))
        start("kvn.connect")
        reach(ConnectionState.CONNECTED)
        val service = AndroidHost.service!!
        start("kvn.stop")
        assertTrue(AndroidHost.await { AndroidHost.service == null })
        assertEquals(ConnectionState.OFF, VpnRuntime.connection.value.state)
        // Stop must also end foreground mode, reset the control port to 0 and free 10808; binding
        // that port would throw if the core still held it.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, ControlRoute.port.value)
        ServerSocket(10808, 1, InetAddress.getLoopbackAddress()).close()
    }

    @Test
    fun nativeCheckMeasuresTheAmneziaServer() {
        val awg = Servers.parse(stand.catalog.awg).single()
        save(xray + awg)
        // A check runs without kvn.connect; the token sent with the intent comes back in
        // profileCheck alongside the server id.
        start("kvn.check", "server" to awg.id, "token" to "t-1")
        assertTrue(AndroidHost.await(30_000) { VpnRuntime.profileCheck.value.finished })
        val check = VpnRuntime.profileCheck.value
        assertEquals("t-1" to awg.id, check.token to check.serverId)
        assertTrue(check.latency >= 0)
        // The check also leaves the connection pointed at the checked server.
        assertEquals(awg.id, VpnRuntime.connection.value.serverId)
    }

    @Test
    fun protectionReportsAlwaysOnAndLockdown() {
        AndroidHost.alwaysOn = true
        AndroidHost.lockdown = true
        start("kvn.protection")
        assertTrue(AndroidHost.await { VpnRuntime.protection.value.known })
        // Both flags are copied from AndroidHost; the service answers and then stops itself.
        assertEquals(ProtectionStatus(known = true, alwaysOn = true, lockdown = true), VpnRuntime.protection.value)
        assertTrue(AndroidHost.await { AndroidHost.service == null })
    }

    @Test
    fun bootConnectsOnlyWithAutoconnectOn() {
        save(xray.take(1))
        // Without autoconnect set, a boot broadcast starts nothing, so one step leaves no service.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AndroidHost.step()
        assertNull(AndroidHost.service)
        store.setSetting("autoconnect", "true")
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        reach(ConnectionState.CONNECTED)
    }
}
