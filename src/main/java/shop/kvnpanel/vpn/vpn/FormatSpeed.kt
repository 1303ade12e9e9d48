/*
 * Formats a byte rate as a Russian label: megabytes per second with one decimal from 1,000,000 up,
 * whole kilobytes below.
 */
package shop.kvnpanel.vpn.vpn

import java.util.Locale

fun formatSpeed(bytes: Long): String {
    if (bytes >= 1_000_000) return "%.1f МБ/с".format(Locale.forLanguageTag("ru"), bytes / 1_000_000.0)
    return "${bytes.coerceAtLeast(0L) / 1_000} КБ/с"
}
