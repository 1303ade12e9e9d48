package shop.kvnpanel.vpn

import android.content.Context
import shop.kvnpanel.vpn.vpn.Diagnostics

/**
 * Suspends until Diagnostics.report returns the full report text.
 */
internal suspend fun NativeAppDiagnosticsReport(context: Context): String =
    Diagnostics.report(context)
