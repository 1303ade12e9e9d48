/*
 * Walks the settings and menu screens. It copies the diagnostics report to the clipboard, opens
 * cabinet pages in one WebView that carries the session cookie, visits the updates page, and logs
 * out.
 */
package shop.kvnpanel.vpn.ui

import android.content.ClipboardManager
import android.webkit.CookieManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest : UiTest() {
    @Test
    fun settingsOpenTheDiagnosticsReport() {
        signedIn()
        openSettings()
        click("Отчёт для поддержки")
        shows("Диагностика")
        shows("Скопируйте отчёт", substring = true)
        // The report is the shown text starting with the app name, version and Android, and the
        // clipboard must hold exactly that text.
        val report = texts().first { it.startsWith("КВН 1.0 · Android") }
        click("Скопировать")
        assertEquals(report, ui.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        click("Закрыть")
        until { "Диагностика" !in texts() }
    }

    @Test
    fun menuOpensCabinetPagesUpdatesAndLogsOut() {
        signedIn()
        click("Подписка")
        shows("Меню")
        click("Мой профиль")
        until { webView()?.let { shadowOf(it).lastLoadedUrl } == "https://cabinet.example/app?client=android#profile" }
        // The WebView's cookie store must hold cabinet_sess set to the model's stored cookie, so
        // the page opens signed in.
        assertTrue(CookieManager.getInstance().getCookie("https://cabinet.example").contains("cabinet_sess=" + model.store.read("cookie")))
        ui.onNodeWithContentDescription("Назад").performClick()
        // The view is kept: another page is opened in it.
        click("Устройства")
        // The second page is reached by script run in the kept view that targets
        // data-view-target="devices", not by a fresh load.
        until { shadowOf(webView()!!).lastEvaluatedJavascript.orEmpty().contains("data-view-target=\"devices\"") }
        ui.onNodeWithContentDescription("Назад").performClick()
        click("Обновления")
        shows("Версия 1.0")
        ui.onNodeWithContentDescription("Назад").performClick()
        click("Выйти")
        shows("Войти в КВН")
        assertTrue(!model.state.value.authenticated)
    }
}
