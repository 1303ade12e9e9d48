package shop.kvnpanel.vpn.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import shop.kvnpanel.vpn.AppModel
import shop.kvnpanel.vpn.MainActivity
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.UpdateState
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.KvnVpnService
import shop.kvnpanel.vpn.vpn.VpnRuntime
import stubs.host.AndroidHost
import stubs.server.StandInServer

// Shared steps of the screen tests: the stand-in server and Android's part (stubs.host) set up before MainActivity
// starts; waiting runs both the app's main looper and the screen.
abstract class UiTest {
    val server: StandInServer = StandInServer.start()
    val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server.reset()
                server.releaseAvailable = false
                AppUpdates.state.value = UpdateState()
                AppUpdates.prompt.value = false
                VpnRuntime.update(Connection())
                AndroidHost.install()
                try {
                    base.evaluate()
                } finally {
                    // A tunnel or check left running would hold the core's ports in the next test.
                    AndroidHost.service?.let { it.startService(Intent(it, KvnVpnService::class.java).setAction("kvn.stop")) }
                    AndroidHost.await(10_000) { AndroidHost.service == null }
                    AndroidHost.settleUpdates()
                }
            }
        }
    }).around(ui)

    val model: AppModel get() = ViewModelProvider(ui.activity)[AppModel::class.java]

    /** Steps Android's part and the screen until [done], for at most 30 s. */
    fun until(done: () -> Boolean) {
        val held = AndroidHost.await(30_000) { ui.waitForIdle(); done() }
        assertTrue("screen: ${texts()}, ${VpnRuntime.connection.value}", held)
    }

    fun shows(text: String, substring: Boolean = false) = until { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, with the screen's clock running (snackbars close after 4 s), until [text] is gone. */
    fun gone(text: String) = until { ui.mainClock.advanceTimeBy(1_000); text !in texts() }

    fun described(text: String) = until { ui.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node with [text], scrolled into view first where it lies in a scrolling list (lazy ones too). */
    fun click(text: String) = reveal(hasText(text)).performClick()

    fun reveal(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val lists = ui.onAllNodes(hasScrollToNodeAction())
        if (ui.onAllNodes(matcher).fetchSemanticsNodes().isEmpty())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(matcher) } }
        return ui.onNode(matcher).apply { runCatching { performScrollTo() } }
    }

    /** Every text on the screens (all windows), as shown. */
    fun texts() = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    fun openSettings() {
        ui.onNodeWithContentDescription("Настройки").performClick()
        shows("Сменить сервер при обрыве")
    }

    /** The cabinet's WebView, once CabinetWeb has made it. */
    fun webView(): WebView? {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(ui.activity.window.decorView)
    }

    /** A paid account signed in through the model, its servers on the home screen. */
    fun signedIn(email: String = "user@kvn.example", kind: String = "paid", days: Long = 30) {
        server.addAccount(email, "secret1", kind, days)
        model.login(email, "secret1")
        until { model.state.value.servers.isNotEmpty() && !model.state.value.loading }
    }
}
