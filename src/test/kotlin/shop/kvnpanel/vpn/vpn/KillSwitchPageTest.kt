/*
 * Renders the routing sheet on its protection page while AndroidHost reports always-on and
 * lockdown. The test waits until VpnRuntime.protection is known, then checks that the page shows
 * the kill switch as on and that its button starts Android's VPN settings activity. It ends by
 * letting the model's update check release its lock, so the check cannot spill into the next test.
 */
package shop.kvnpanel.vpn.vpn

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.AppModel
import shop.kvnpanel.vpn.RoutingSheet
import stubs.host.AndroidHost
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class KillSwitchPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pageAsksTheServiceAndOpensVpnSettings() {
        StandInServer.start()
        AndroidHost.install()
        // These are set after install(), which resets both to false.
        AndroidHost.alwaysOn = true
        AndroidHost.lockdown = true
        // VpnRuntime outlives a test, so this clears a status left by an earlier one and makes the
        // await below wait for a fresh one.
        VpnRuntime.protection.value = ProtectionStatus()
        val app = RuntimeEnvironment.getApplication()
        val model = AppModel(app)
        compose.setContent { RoutingSheet(model, initialPage = "protection", report = {}, close = {}) }
        assertTrue(AndroidHost.await { VpnRuntime.protection.value.known })
        compose.onNodeWithText("Kill Switch включён").assertExists()
        compose.onNodeWithText("Открыть настройки Android").performClick()
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)
        AndroidHost.settleUpdates()
    }
}
