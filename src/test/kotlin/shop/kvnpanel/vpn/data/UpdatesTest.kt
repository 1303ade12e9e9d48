package shop.kvnpanel.vpn.data

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.AndroidHost
import stubs.server.Apk
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun jobChecksDownloadsVerifiesAndKeepsAFailedReleaseOffered() = runBlocking {
        val server = StandInServer.start().apply { releaseAvailable = true }
        // Android's part: the installed app is signed by the stand-in's key, and the package parser reads the update's
        // name, code and signer from the downloaded file (Robolectric parses no APK).
        val packages = shadowOf(app.packageManager)
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(server.apk.certificate))) }
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        val apk = File(app.filesDir, "updates/kvn-${Apk.VERSION_CODE}.apk")
        listOf(apk, File("$apk.part")).forEach { file ->
            packages.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = Apk.VERSION_CODE
                signingInfo = signer
            })
        }
        AppUpdates.state.value = UpdateState()
        AppUpdates.prompt.value = false
        AppUpdates.schedule(app)
        AndroidHost.runJobs()
        // The check finds the release and offers it.
        assertTrue(AndroidHost.await { AppUpdates.prompt.value })
        assertEquals(Apk.VERSION_CODE, AppUpdates.state.value.release?.code)

        AppUpdates.downloadNow(app)
        assertEquals(Triple("ready", 100, ""), AppUpdates.state.value.let { Triple(it.phase, it.progress, it.message) })
        assertEquals(server.apk.bytes.size.toLong(), apk.length())
        // "Установить": with the install permission the verified APK is committed in a PackageInstaller session.
        packages.setCanRequestPackageInstalls(true)
        // Its permission check runs on the main thread, which this test holds: step the looper while it works.
        val installing = CoroutineScope(Dispatchers.IO).launch { AppUpdates.install(app) }
        assertTrue(AndroidHost.await { installing.isCompleted })
        assertEquals(1 to "", app.packageManager.packageInstaller.allSessions.size to AppUpdates.state.value.message)

        // A download whose bytes don't match the announced SHA-256 keeps the release offered, with its message.
        apk.delete()
        AppUpdates.check(app, automaticDownload = false)
        server.apk.bytes[40] = (server.apk.bytes[40] + 1).toByte()
        try {
            AppUpdates.downloadNow(app)
        } finally {
            server.apk.bytes[40] = (server.apk.bytes[40] - 1).toByte()
        }
        val failed = AppUpdates.state.value
        assertEquals("available" to Apk.VERSION_CODE, failed.phase to failed.release?.code)
        assertEquals("Не удалось скачать обновление. Повторите позже.", failed.message)
        assertFalse(apk.exists())
    }

    @Test
    fun statusReceiverHandsAPendingInstallToConfirm() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(code: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        UpdateStatusReceiver().onReceive(app, status(PackageInstaller.STATUS_SUCCESS))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // Visible: the confirmation opens at once; hidden: it waits in a notification.
        AppVisibility.set(true)
        UpdateStatusReceiver().onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        AppVisibility.set(false)
        UpdateStatusReceiver().onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(1, notifications.allNotifications.size)
    }
}
