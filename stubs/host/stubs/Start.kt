// The start command's launcher: host code, not a test. It starts the stand-in server, launches MainActivity
// under Robolectric with Android's part played by stubs.host.AndroidHost, lets the app load, then prints the
// texts on the screen and writes a screenshot (target/screenshots/start.png). Run: see README ("Start").
package stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shop.kvnpanel.vpn.MainActivity
import stubs.host.AndroidHost
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = StandInServer.start()
        try {
            AndroidHost.install()
            ActivityScenario.launch(MainActivity::class.java).use {
                // Let the app talk to the stand-in server (announcements, update check) for a few seconds.
                AndroidHost.await(5_000) { false }
                compose.waitForIdle()
                println("== Screen texts ==")
                compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
                    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
                        node.children.forEach(::walk)
                    }
                    walk(root)
                }
                // PixelCopy of the activity's window (UiAutomation.takeScreenshot needs Java 21 in Robolectric 4.18).
                lateinit var shot: Bitmap
                it.onActivity { activity ->
                    val decor = activity.window.decorView
                    shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                    PixelCopy.request(activity.window, shot, {}, Handler(Looper.getMainLooper()))
                }
                shadowOf(Looper.getMainLooper()).idle()
                val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${file.absolutePath} ==")
            }
        } finally {
            server.stop()
        }
    }
}
