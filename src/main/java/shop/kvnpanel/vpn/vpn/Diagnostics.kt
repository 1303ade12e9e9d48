/*
 * Builds a plain-text diagnostic report of app, device, network and VPN state, and keeps a rolling
 * log of masked errors in secure storage. record masks an error through describe, writes it to
 * logcat and appends it to the stored "diagnostics" text. report later reads that text back as its
 * last section.
 */
package shop.kvnpanel.vpn.vpn

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.time.Instant
import shop.kvnpanel.vpn.BuildConfig
import shop.kvnpanel.vpn.data.NetworkEnvironment
import shop.kvnpanel.vpn.data.SecureStore

object Diagnostics {
    /**
     * Each list item is one section. Blank ones are filtered out before joining with blank lines,
     * such as the exit-reason section below API 30 or when its lookup throws.
     */
    fun report(context: Context) = listOf(
        "КВН ${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}",
        "Состояние: ${VpnRuntime.connection.value.state}",
        "Этап: ${VpnRuntime.connection.value.message}",
        NetworkEnvironment.describe(),
        "alwaysOn=${VpnRuntime.protection.value.alwaysOn} lockdown=${VpnRuntime.protection.value.lockdown}",
        if (Build.VERSION.SDK_INT >= 30) runCatching {
            // Lists up to five recent exits of this package's processes, with the package name
            // prefix stripped from each process name.
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 5)
                .joinToString("\n") { "process=${it.processName.substringAfter(context.packageName)} reason=${it.reason} status=${it.status} at=${it.timestamp}" }
        }.getOrDefault("") else "",
        SecureStore(context).read("diagnostics")
    ).filter(String::isNotBlank).joinToString("\n\n")

    // Masks URLs, ids, long keys and IPv4 addresses in the error chain
    fun describe(error: Throwable) = generateSequence(error) { it.cause }.take(4)
        .joinToString(" / ") { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }
        .replace(Regex("https?://[^\\s]+"), "[URL]")
        .replace(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F-]{27,}"), "[ID]")
        .replace(Regex("[A-Za-z0-9+/_=-]{32,}"), "[KEY]")
        .replace(Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"), "[IP]")
        .take(1800)

    /**
     * Synchronized so concurrent calls can't both read the same old log and drop one entry on
     * write.
     */
    @Synchronized
    fun record(context: Context, stage: String, error: Throwable) {
        val value = "${Instant.now()} v${BuildConfig.VERSION_NAME} $stage: ${describe(error)}"
        Log.e("KvnDiagnostics", value)
        val store = SecureStore(context)
        store.write("diagnostics", (store.read("diagnostics").lineSequence().takeLastLines(24) + value).joinToString("\n"))
    }

    private fun Sequence<String>.takeLastLines(count: Int): List<String> = toList().takeLast(count)
}
