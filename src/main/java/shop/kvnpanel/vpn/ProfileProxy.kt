package shop.kvnpanel.vpn

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ProfileProxy {
    /** Serializes apply() calls. */
    private val lock = Mutex()
    /**
     * Last port whose override call completed; it starts at 0, so a first apply(0) returns without
     * calling clearProxyOverride.
     */
    private var applied = 0

    suspend fun apply(port: Int) {
        lock.withLock {
            if (applied == port) return
            // NonCancellable lets the wait for the callback finish even if the caller is
            // cancelled.
            withContext(Dispatchers.Main + NonCancellable) {
                // Without proxy override support it returns and leaves applied unchanged, so later
                // calls try again.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return@withContext
                suspendCoroutine { cont ->
                    try {
                        // applied changes only in this callback, so a call that throws leaves it
                        // as it was.
                        val callback = Runnable { applied = port; cont.resume(Unit) }
                        val exec = Executor { it.run() }
                        if (port == 0) {
                            ProxyController.getInstance().clearProxyOverride(exec, callback)
                        } else {
                            ProxyController.getInstance().setProxyOverride(
                                ProxyConfig.Builder().addProxyRule("http://127.0.0.1:$port").build(),
                                exec, callback,
                            )
                        }
                    } catch (e: Exception) {
                        cont.resumeWithException(e)
                    }
                }
            }
        }
    }
}
