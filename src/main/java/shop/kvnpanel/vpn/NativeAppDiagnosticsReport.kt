package shop.kvnpanel.vpn

import android.content.Context
import shop.kvnpanel.vpn.vpn.Diagnostics

/**
 * The full support report text, from Diagnostics.report.
 */
internal suspend fun NativeAppDiagnosticsReport(context: Context): String =
    Diagnostics.report(context)
