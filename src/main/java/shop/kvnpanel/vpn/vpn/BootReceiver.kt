/*
 * On any broadcast it schedules update checks; then, only for boot completion or a package
 * replacement, it starts the VPN service with a connect action when the stored autoconnect setting
 * is "true" and Android needs no consent dialog.
 */
package shop.kvnpanel.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.SecureStore

/** Restores the tunnel only when the user opted in and Android already has VPN consent. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val store = SecureStore(context)
    // Runs before the action check, so every delivered broadcast schedules updates.
    AppUpdates.schedule(context)
    if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
    if (store.setting("autoconnect") != "true" || VpnService.prepare(context) != null) return
    runCatching {
      ContextCompat.startForegroundService(
        context,
        Intent(context, KvnVpnService::class.java).setAction("kvn.connect"),
      )
    }
  }
}
