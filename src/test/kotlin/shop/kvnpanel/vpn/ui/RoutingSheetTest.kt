/*
 * Tests the routing settings sheet: the failover switch, per-app routing with a launcher app added
 * to the package manager, site and IP lists typed or imported from a text file, and the Kill
 * Switch page. Saved rules are checked in the store through RoutingRules.load and in the config
 * built by Servers.coreConfig. They are also checked through a reconnect when the rules change
 * while connected.
 */
package shop.kvnpanel.vpn.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.data.RoutingRules
import shop.kvnpanel.vpn.data.Servers
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.ProtectionStatus
import shop.kvnpanel.vpn.vpn.VpnRuntime
import stubs.host.AndroidHost

@RunWith(RobolectricTestRunner::class)
class RoutingSheetTest : UiTest() {
    /**
     * A getter, so each use searches the current screen again and scrolls the list field into
     * view.
     */
    private val field get() = reveal(hasSetTextAction() and hasText("Список, по одному на строку"))

    private fun save() {
        click("Сохранить")
        // Waits for the saving label to go, so the save has finished before the next check.
        until { "Сохраняем…" !in texts() }
    }

    @Test
    fun settingsAreSavedAndApplied() {
        // An installed package plus a launcher resolve entry makes "Почта" appear in the app
        // picker.
        val mail = ApplicationInfo().apply { packageName = "org.example.mail" }
        shadowOf(ui.activity.packageManager).installPackage(PackageInfo().apply { packageName = mail.packageName; applicationInfo = mail })
        shadowOf(ui.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.mail"; name = "Main"; nonLocalizedLabel = "Почта"; applicationInfo = mail } })
        signedIn()
        openSettings()
        // The failover switch is stored at once.
        ui.onAllNodes(isToggleable())[0].performClick()
        assertEquals("false", model.store.setting("failover"))
        // Apps through the VPN: one picked from the list.
        click("Приложения")
        click("Через VPN")
        shows("Почта")
        // Saving include mode with no app picked is refused with the message below.
        save()
        shows("Выберите приложения или оставьте режим «Все».")
        click("Почта")
        save()
        shows("Через VPN: 1")
        // Sites around the VPN, the service list off; a bad entry shows RoutingRules' message and keeps the page.
        click("Сайты и IP")
        click("Без VPN")
        // On this page the first toggle is the service list switch; turning it off gives
        // useService = false below.
        ui.onAllNodes(isToggleable())[0].performClick()
        field.performTextInput("300.1.1.1")
        save()
        shows("Неверный IP: 300.1.1.1")
        shows("Сайты и IP")
        field.performTextClearance()
        // Entries are normalised on save: Example.COM is stored as example.com.
        field.performTextInput("Example.COM\n8.8.8.8")
        save()
        shows("Свои адреса: 2")
        // The sheet's "saved" snackbar covers its lower rows until it closes.
        gone("Настройки сохранены.")
        val rules = RoutingRules.load(model.store)
        assertEquals(RoutingRules(appMode = "include", apps = setOf("org.example.mail"), siteMode = "exclude", sites = listOf("example.com", "8.8.8.8"), useService = false), rules)
        // The next connect's core config routes them.
        assertTrue(Servers.coreConfig(model.state.value.servers.first { !it.native }, routing = rules).contains("example.com"))
        // While connected, a save that changes the rules reconnects.
        model.connect()
        until { VpnRuntime.connection.value.state == ConnectionState.CONNECTED }
        val seen = mutableListOf<ConnectionState>()
        // Collecting on an unconfined scope records each state as it is emitted, so a brief
        // CONNECTING between two CONNECTED states is not missed.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { VpnRuntime.connection.collect { seen += it.state } }
        click("Сайты и IP")
        field.performTextClearance()
        field.performTextInput("example.com\n8.8.8.8\nyandex.ru")
        save()
        until { ConnectionState.CONNECTING in seen && VpnRuntime.connection.value.state == ConnectionState.CONNECTED }
        watch.cancel()
        model.disconnect()
        until { VpnRuntime.connection.value.state == ConnectionState.OFF }
    }

    @Test
    fun aListIsImportedFromATextFile() {
        signedIn()
        openSettings()
        click("Сайты и IP")
        val resolver = shadowOf(ui.activity.contentResolver)
        // Registers the text behind a content URI, then answers the picker request with that URI
        // as an OK result, as a file picker would.
        fun pick(name: String, text: String) {
            val uri = Uri.parse("content://files/$name")
            resolver.registerInputStreamSupplier(uri) { text.byteInputStream() }
            click("Открыть список из текстового файла")
            val request = shadowOf(ui.activity).nextStartedActivityForResult
            shadowOf(ui.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pick("list.txt", "# мои сайты\nWWW.Example.org\n*.test.com\n10.1.2.3/8\n")
        shows("www.example.org\ntest.com\n10.0.0.0/8")
        ui.onNode(hasText("Без VPN") and isSelected()).assertExists()
        // Too big, or with a bad entry: refused, the list kept.
        pick("big.txt", "example.com\n".repeat(30_000))
        shows("Файл слишком большой. Выберите список до 256 КБ.")
        pick("bad.txt", "ok.example\n300.1.1.1\n")
        shows("Неверный IP: 300.1.1.1")
        // Neither refused file replaced the list from the first import.
        field.assert(hasText("www.example.org\ntest.com\n10.0.0.0/8"))
    }

    @Test
    fun killSwitchPage() {
        signedIn()
        openSettings()
        AndroidHost.alwaysOn = true
        AndroidHost.lockdown = true
        // Protection is reset, so the wait below needs the page to work out the status again from
        // the host's always-on and lockdown flags.
        VpnRuntime.protection.value = ProtectionStatus()
        click("Kill Switch")
        until { VpnRuntime.protection.value.known }
        shows("Kill Switch включён")
        click("Открыть настройки Android")
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(ui.activity).nextStartedActivity.action)
    }
}
