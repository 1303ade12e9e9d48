/*
 * Drives MainActivity's home screen. It covers the connection card (connect, disconnect, timer and
 * rates), the server list (stored latencies, sorting, selection, favorites, search and the row
 * menu), a model message shown as a snackbar, the subscription reminder's renew link, and the
 * announcement banner and update prompt. Taps are mixed with direct writes to VpnRuntime,
 * AppUpdates and the model's store, then checked through UiTest.until, which runs the host and the
 * screen together.
 */
package shop.kvnpanel.vpn.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.describe
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.TransferRate
import shop.kvnpanel.vpn.vpn.VpnRuntime

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : UiTest() {
    @Test
    fun connectionCard() {
        signedIn()
        described("КВН")
        shows("Не подключено")
        shows("IP без VPN: 127.0.0.1")
        // Connecting goes through MainActivity's consent flow (granted by the host).
        click("Подключить")
        until { VpnRuntime.connection.value.state == ConnectionState.CONNECTED }
        shows("Подключено")
        shows("IP через VPN: ", substring = true)
        // The screen clock moves one second per poll until the elapsed timer reads between 0:00:02
        // and 0:00:09, which shows that it ticks.
        until { ui.mainClock.advanceTimeBy(1_000); texts().any { it.matches(Regex("0:00:0[2-9]")) } }
        // Rates are written straight into VpnRuntime. The card shows 1_500_000 as 1,5 МБ/с and
        // 2_000 as 2 КБ/с, so units step by 1 000 and use a decimal comma.
        VpnRuntime.rates.value = TransferRate(1_500_000, 2_000)
        ui.onNodeWithText("↓ 1,5 МБ/с   ↑ 2 КБ/с").assertExists()
        click("Отключить")
        until { VpnRuntime.connection.value.state == ConnectionState.OFF }
        shows("Не подключено")
    }

    @Test
    fun serverList() {
        signedIn()
        val servers = model.state.value.servers
        val list = ui.onNode(hasScrollToKeyAction())
        // Every server has its row with flag and name; "auto" is selected at first.
        servers.forEach {
            // Lazy rows exist only once scrolled to, so each server is brought in by its key
            // before its texts are checked.
            list.performScrollToKey(it.id)
            shows(it.displayName)
            if (it.countryFlag.isNotBlank()) shows(it.countryFlag)
        }
        list.performScrollToIndex(0)
        ui.onNode(hasText("Автовыбор") and hasContentDescription("Выбран")).assertExists()
        // This destructuring needs the account to have at least three non-native servers.
        val (fast, failed, stale) = servers.filterNot { it.native }
        // Stored latencies: measured, failed (-1), and one of an older kind (no check made, -2).
        listOf(fast to "42", failed to "-1", stale to "7").forEach { (server, value) ->
            model.store.setSetting("latency.${server.id}", value)
            model.store.setSetting("latencyKind.${server.id}", if (server == stale) "old" else "profile-v2")
        }
        // refresh() reloads the stored values; the older kind comes back as -2, which is awaited
        // before the pills are read.
        model.refresh()
        until { model.state.value.latencies[stale.id] == -2L && !model.state.value.loading }
        mapOf(fast to "42 мс", failed to "нет ответа", stale to "не проверен", servers.first { it.native } to "—").forEach { (server, pill) ->
            list.performScrollToKey(server.id)
            ui.onNode(hasText(server.displayName) and hasText(pill)).assertExists()
        }
        // Sorted by ping, the measured one comes first.
        click("По пингу")
        // Scrolling to index 4 composes the rows; the first row action found must then belong to
        // the fast server, the one stored at 42 ms.
        list.performScrollToIndex(4)
        until { ui.onAllNodes(hasContentDescription("Действия с сервером: ", substring = true), true).fetchSemanticsNodes()
            .first().config[SemanticsProperties.ContentDescription].single().endsWith(fast.displayName) }
        // A second press leaves ping sorting before the next steps.
        click("По пингу")
        // A tap selects; a long press opens the row menu: favorite, then the favorites filter.
        list.performScrollToKey(fast.id)
        click(fast.displayName)
        until { model.state.value.selected == fast.id }
        ui.onNode(hasText(fast.displayName) and hasContentDescription("Выбран")).assertExists()
        list.performScrollToKey(failed.id)
        // A long press opens the row menu; after the tap, its favorite entry reads "Убрать из
        // избранного".
        ui.onNodeWithText(failed.displayName).performTouchInput { longClick() }
        ui.onNodeWithContentDescription("В избранное").performClick()
        until { failed.id in model.state.value.favorites }
        described("Убрать из избранного")
        click("Закрыть")
        click("Избранное")
        shows(failed.displayName)
        until { fast.displayName !in texts() }
        click("Избранное")
        // Search, and its clear button.
        ui.onNode(hasSetTextAction()).performTextInput(stale.displayName)
        until { fast.displayName !in texts() && stale.displayName in texts() }
        ui.onNodeWithContentDescription("Очистить поиск").performClick()
        shows(fast.displayName)
        // The ⋮ menu selects or pings one server.
        list.performScrollToKey(stale.id)
        // The button's description is built with describe(), so the test uses the same function to
        // find it.
        ui.onNodeWithContentDescription("Действия с сервером: ${model.state.value.describe(stale)}").performClick()
        click("Выбрать")
        until { model.state.value.selected == stale.id }
        list.performScrollToKey(fast.id)
        ui.onNodeWithContentDescription("Действия с сервером: ${model.state.value.describe(fast)}").performClick()
        click("Проверить пинг")
        // Any value other than the stored 42 shows that the single-server check replaced it.
        until { model.state.value.latencies[fast.id] != 42L }
        // "Check all" runs the ping of every server; pressed again, it stops.
        list.performScrollToIndex(0)
        click("Проверить все")
        until { model.state.value.pinging }
        click("Проверить все")
        until { !model.state.value.pinging }
    }

    @Test
    fun messageShowsAsSnackbarThenClears() {
        // No sign-in is needed. The message is set on the model directly, and the snackbar must
        // close on its own and empty the model's message.
        model.message("Проверка завершена.")
        shows("Проверка завершена.")
        gone("Проверка завершена.")
        assertEquals("", model.state.value.message)
    }

    @Test
    fun subscriptionReminder() {
        // days = 3 makes an account whose remaining time shows as 3 days, which brings up the
        // reminder.
        signedIn(days = 3)
        shows("Осталось: 3 дня")
        click("Продлить")
        until { webView()?.let { shadowOf(it).lastLoadedUrl }?.endsWith("#tariffs") == true }
        ui.onNodeWithContentDescription("Назад").performClick()
        shows("Осталось: 3 дня")
        ui.onNodeWithContentDescription("Скрыть напоминание").performClick()
        until { "Продлить" !in texts() }
    }

    @Test
    fun bannersAndUpdatePrompt() {
        signedIn()
        model.refreshContent(force = true)
        // The announcement: read more in a sheet, dismissed there until a new revision.
        shows("Добро пожаловать в КВН")
        click("Read more")
        shows("Dismiss")
        click("Dismiss")
        until { "Добро пожаловать в КВН" !in texts() }
        // Dismissing stores the announcement's revision under notice.welcome, so only a new
        // revision shows it again.
        assertEquals(server.announcements.single().getString("revision"), model.store.setting("notice.welcome"))
        // The update found is offered; once downloaded (as UpdatesTest does for real), it waits on the home screen's card.
        server.releaseAvailable = true
        runBlocking { AppUpdates.check(ui.activity, automaticDownload = false) }
        shows("Доступно обновление")
        shows("Скачать")
        // The download is skipped: the update state is set to ready with full progress by hand.
        AppUpdates.state.value = AppUpdates.state.value.copy(phase = "ready", progress = 100)
        shows("Обновление скачано")
        click("Позже")
        // "Позже" closes the prompt, yet the card for the downloaded version stays on the home
        // screen.
        until { !AppUpdates.prompt.value }
        assertTrue(texts().containsAll(listOf("КВН 1.1", "Обновление скачано", "Установить")))
    }
}
