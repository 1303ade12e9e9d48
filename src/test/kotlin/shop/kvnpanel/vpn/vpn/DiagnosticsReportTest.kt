/*
 * Checks that a failure recorded through Diagnostics.record appears in NativeAppDiagnosticsReport
 * with its URL, IP address and long key replaced by placeholders, in both the exception and its
 * cause.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shop.kvnpanel.vpn.NativeAppDiagnosticsReport

@RunWith(RobolectricTestRunner::class)
class DiagnosticsReportTest {
    @Test
    fun recordedFailureIsMaskedInTheReport() {
        val app = RuntimeEnvironment.getApplication()
        val key = "A".repeat(40)
        Diagnostics.record(app, "connect/VLESS", IllegalStateException("https://service.example/sub/$key via 10.1.2.3", RuntimeException(key)))
        val report = runBlocking { NativeAppDiagnosticsReport(app) }
        // The cause follows the outer exception after " / ", and each one shows its simple class
        // name and masked message.
        assertTrue(report, "connect/VLESS: IllegalStateException: [URL] via [IP] / RuntimeException: [KEY]" in report)
        assertFalse(report, "service.example" in report || "10.1.2.3" in report || key in report)
    }
}
