/*
 * Keeps one WebView with its session string and failure flag, and clear() resets all three
 * together.
 */
package shop.kvnpanel.vpn

import android.webkit.WebView

class CabinetWebCache {
    var view: WebView? = null
    var session = ""
    var failed = false

    fun clear() {
        view?.stopLoading()
        view?.destroy()
        view = null
        session = ""
        failed = false
    }
}
