/*
 * Checks a release endpoint for a newer build of this same app, downloads its APK into private
 * storage, verifies it and installs it through a PackageInstaller session. The state flow carries
 * the phase, release and progress for the UI, and prompt carries whether the update offer should
 * be shown. One mutex serializes check and downloadNow, so two downloads never write the same file
 * at once. check fetches and parses the release metadata, then reuses a cached verified APK or
 * downloads one on an unmetered network, and may then offer, notify or auto-install. install and
 * autoInstall both end in commitSession, which checks size, hash and signature again before
 * writing the session.
 */
package shop.kvnpanel.vpn.data

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.edit

import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import shop.kvnpanel.vpn.BuildConfig
import shop.kvnpanel.vpn.MainActivity
import shop.kvnpanel.vpn.R
import shop.kvnpanel.vpn.vpn.Diagnostics

object AppUpdates {
    /**
     * Base for both the metadata request and the APK download; the APK path comes only from parse,
     * whose regex keeps it under /static on this origin.
     */
    private const val API_ORIGIN = "https://updates.example"

    /**
     * Phases written here are "checking", "current", "unavailable", "available", "downloading",
     * "ready" and "error"; the UI reads release and progress from the same snapshot.
     */
    val state = MutableStateFlow(UpdateState())
    /**
     * Raised by offer and showPrompt; lowered by later and when check finds no applicable release.
     */
    val prompt = MutableStateFlow(false)
    /**
     * SupervisorJob keeps one failed download from cancelling the scope, so later startDownload
     * calls still launch.
     */
    private val downloads = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for the whole of check and downloadNow; because check may itself call download, a
     * downloadNow issued meanwhile waits and then finds phase "ready" and returns.
     */
    private val lock = Mutex()

    fun startDownload(context: Context) {
        // The application context is captured so the coroutine does not hold an Activity past its
        // life.
        downloads.launch { downloadNow(context.applicationContext) }
    }

    fun schedule(context: Context) {
        runCatching {
            // Job id 7201 runs hourly on any network and persists across reboots; scheduling again
            // with the same id replaces the existing job, and any failure is only recorded.
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(
                    7201,
                    ComponentName(context, UpdateJob::class.java),
                ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(60L * 60 * 1000)
                    .setPersisted(true)
                    .build(),
            )
        }.onFailure { Diagnostics.record(context, "updates/schedule", it) }
    }

    /**
     * automaticDownload false lets resumeInstall refresh state without starting a download.
     */
    suspend fun check(context: Context, automaticDownload: Boolean = true) = lock.withLock {
        withContext<Unit>(Dispatchers.IO) {
            try {
                File(context.filesDir, "updates").listFiles()?.forEach {
                    // Removes cached APKs whose code is at or below the installed version code,
                    // the same bound parse applies. A digit run too long for a Long maps to
                    // Long.MAX_VALUE, so that file is kept.
                    if (it.name.matches(Regex("kvn-[0-9]+\\.apk")) && (it.name.removePrefix("kvn-").removeSuffix(".apk").toLongOrNull() ?: Long.MAX_VALUE) <= BuildConfig.VERSION_CODE) it.delete()
                }
                // "checking" is shown only when no release is known, so a known available or ready
                // release stays visible during a re-check.
                if (state.value.release == null) state.value = UpdateState(phase = "checking")
                val json = ControlPlane.connection(URL("$API_ORIGIN/api/mobile/release"), context)
                    .run {
                        try {
                            connectTimeout = 6000
                            readTimeout = 10000
                            // Redirects are not followed, so a 3xx counts as a non-200 failure.
                            instanceFollowRedirects = false
                            if (responseCode != 200) error("Check failed.")
                            JSONObject(inputStream.bufferedReader().use { it.readText() })
                        } finally {
                            disconnect()
                        }
                    }
                // A null result means no newer release applies; malformed fields make parse throw
                // instead, which ends in the generic catch below.
                val release = parse(json)
                if (release == null) {
                    prompt.value = false
                    // "current" means the server has a release but it is not newer or needs a
                    // higher SDK; installRequested is cleared so resumeInstall has nothing to
                    // resume.
                    state.value = UpdateState(phase = if (json.optBoolean("available")) "current" else "unavailable")
                    context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit { putBoolean("installRequested", false) }
                    return@withContext
                }
                val apk = file(context, release)
                // A cached APK with matching length and hash skips the network; verifyPackage
                // throws if it is not a valid newer signed build of this app.
                if (apk.isFile && apk.length() == release.bytes && hash(apk) == release.sha) {
                    verifyPackage(context, apk, release)
                    state.value = UpdateState(release, "ready", 100)
                    offer(context, release)
                    autoInstall(context, release)
                    return@withContext
                }
                state.value = UpdateState(release, "available")
                offer(context, release)
                val connectivity = context.getSystemService(ConnectivityManager::class.java)
                // Downloads on its own only over an unmetered, validated network outside a VPN.
                val unmetered = connectivity.allNetworks.any { network ->
                    val capabilities = connectivity.getNetworkCapabilities(network)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                // download throws on any failure, so autoInstall is reached only after a verified
                // download.
                if (automaticDownload && unmetered) {
                    download(context, release)
                    autoInstall(context, release)
                }
            } catch (failure: CancellationException) {
                // Rethrown so cancellation propagates instead of being shown as a check error.
                throw failure
            } catch (failure: Exception) {
                // With a release already known the phase falls back to "available" so the user can
                // still retry; the message asks to try again later.
                state.value = state.value.copy(
                    phase = if (state.value.release == null) "error" else "available",
                    message = "Не удалось проверить обновление. Повторите позже.",
                )
            }
        }
    }

    private fun parse(value: JSONObject): AppRelease? {
        // Missing version_code reads as 0 and so returns null; missing min_sdk defaults to 29.
        // Example: installed code 40, server 41, min_sdk absent, device SDK 30 gives a release.
        if (!value.optBoolean("available") || value.optLong("version_code") <= BuildConfig.VERSION_CODE ||
            value.optInt("min_sdk", 29) > Build.VERSION.SDK_INT
        ) return null
        val path = value.getString("path")
        val sha = value.getString("sha256")
        val bytes = value.getLong("bytes")
        // path must be /static/kvn-android-<digits and dots>-beta.apk, sha 64 lowercase hex as
        // hash produces, and bytes 1 to 209,715,200 (200 MiB); require throws otherwise.
        require(path.matches(Regex("""/static/kvn-android-[0-9.]+-beta\.apk""")) &&
            sha.matches(Regex("[a-f0-9]{64}")) &&
            bytes in 1..200L * 1024 * 1024)
        return AppRelease(
            value.getLong("version_code"),
            value.getString("version_name"),
            path,
            sha,
            bytes,
        )
    }

    suspend fun downloadNow(context: Context) = lock.withLock { withContext<Unit>(Dispatchers.IO) {
        // Nothing to do when the APK is already verified or no release is known.
        if (state.value.phase == "ready") return@withContext
        val release = state.value.release ?: return@withContext
        // The per-code download flag is stored before the attempt, whether or not it succeeds.
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit { putBoolean("download.${release.code}", true) }
        try {
            download(context, release)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failed download keeps the release at "available" with a retry message.
            state.value = UpdateState(
                release,
                "available",
                message = "Не удалось скачать обновление. Повторите позже.",
            )
        }
    }}

    private suspend fun download(context: Context, release: AppRelease) {
        val apk = file(context, release)
        apk.parentFile!!.mkdirs()
        // Bytes go to a .part file and are renamed only after every check, so a partial or
        // rejected download never takes the final name.
        val part = File(apk.parentFile, "${apk.name}.part")
        val connection = ControlPlane.connection(URL("$API_ORIGIN${release.path}"), context)
        try {
            state.value = UpdateState(release, "downloading")
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != 200) error("Check failed.")
            var read = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        // Checked per 64 KiB chunk, so cancellation stops the transfer between
                        // reads.
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        read += count
                        // Aborts as soon as more bytes arrive than the metadata declared.
                        if (read > release.bytes) error("Check failed.")
                        output.write(buffer, 0, count)
                        // Example: bytes 50,000,000 and read 25,000,000 gives 50; state is
                        // replaced only when the percent changes, about 100 times per download.
                        val progress = (read * 100 / release.bytes).toInt()
                        if (progress != state.value.progress) {
                            state.value = UpdateState(release, "downloading", progress)
                        }
                    }
                }
            }
            // A short stream or a hash mismatch fails here, before the archive is parsed.
            if (read != release.bytes || hash(part) != release.sha) error("Check failed.")
            verifyPackage(context, part, release)
            if (!part.renameTo(apk)) error("Check failed.")
            state.value = UpdateState(release, "ready", 100)
            // A notification is posted only when the app cannot install by itself: below SDK 31 or
            // without install permission.
            if (Build.VERSION.SDK_INT < 31 || !context.packageManager.canRequestPackageInstalls()) notifyReady(context, release)
        } finally {
            connection.disconnect()
            // After a successful rename the .part file is gone and this delete does nothing; on
            // failure it removes the partial file.
            part.delete()
        }
    }

    /**
     * Throws unless the archive parses, names this package, has exactly release.code, is newer
     * than the installed version and has the same signer set.
     */
    private fun verifyPackage(context: Context, apk: File, release: AppRelease) {
        val packages = context.packageManager
        val candidate = packages.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: error("Invalid APK")
        val installed = packages.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        if (candidate.packageName != context.packageName || candidate.longVersionCode != release.code ||
            candidate.longVersionCode <= installed.longVersionCode
        ) error("Check failed.")
        // Signers are compared as sets of SHA-256 digests held as List<Byte>, since byte arrays
        // compare by identity and order should not matter.
        fun certificates(info: android.content.pm.PackageInfo) =
            info.signingInfo!!.apkContentsSigners.map {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toList()
            }.toSet()
        if (certificates(candidate) != certificates(installed)) error("Different signing certificate")
    }

    /**
     * Verification runs on IO; missing install permission sends the user to settings and sets
     * installRequested so resumeInstall can continue on return.
     */
    suspend fun install(context: Context) {
        val release = state.value.release ?: return
        try {
            withContext(Dispatchers.IO) {
                val apk = file(context, release)
                if (apk.length() != release.bytes || hash(apk) != release.sha) error("Check failed.")
                verifyPackage(context, apk, release)
            }
            withContext(Dispatchers.Main) {
                if (!context.packageManager.canRequestPackageInstalls()) {
                    context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit { putBoolean("installRequested", true) }
                    context.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return@withContext
                }
                context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit { putBoolean("installRequested", false) }
            }
            // return@withContext only leaves the Main block, so the permission is checked again
            // here before committing.
            if (!context.packageManager.canRequestPackageInstalls()) return
            withContext(Dispatchers.IO) { commitSession(context, file(context, release), release) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Only a message is added; phase and release stay as they were.
            state.value = state.value.copy(
                message = "Не удалось открыть установку. Скачайте приложение на сайте.",
            )
        }
    }

    // Installs without the user only while the app is hidden and the screen is off, at most every six hours.
    private fun autoInstall(context: Context, release: AppRelease) {
        if (Build.VERSION.SDK_INT < 31 || !context.packageManager.canRequestPackageInstalls() ||
            AppVisibility.visible.value ||
            context.getSystemService(PowerManager::class.java).isInteractive
        ) return
        val preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing stamp reads 0, so elapsed is huge and the install proceeds; a clock set back
        // gives a negative elapsed, which also proceeds.
        val elapsed = now - preferences.getLong("autoInstallAt.${release.code}", 0)
        if (elapsed in 0 until 6L * 60 * 60 * 1000) return
        // The stamp is written before committing, so a failed attempt still waits six hours.
        preferences.edit { putLong("autoInstallAt.${release.code}", now) }
        runCatching { commitSession(context, file(context, release), release) }
            .onFailure { Diagnostics.record(context, "updates/auto-install", it) }
    }

    /**
     * Size, hash and signature are checked again because the file may have changed since check;
     * below SDK 31 the session can still require user action.
     */
    private fun commitSession(context: Context, apk: File, release: AppRelease) {
        if (apk.length() != release.bytes || hash(apk) != release.sha) error("Check failed.")
        verifyPackage(context, apk, release)
        val installer = context.packageManager.packageInstaller
        val session = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= 31) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            },
        )
        try {
            installer.openSession(session).use { active ->
                apk.inputStream().use { input ->
                    active.openWrite("kvn.apk", 0, apk.length()).use { output ->
                        input.copyTo(output, 65536)
                        // fsync flushes the written APK to disk before the stream closes and the
                        // session commits.
                        active.fsync(output)
                    }
                }
                val statusIntent = PendingIntent.getBroadcast(
                    context,
                    7202,
                    Intent(context, UpdateStatusReceiver::class.java)
                        .setPackage(context.packageName)
                        .putExtra("code", release.code),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
                )
                active.commit(statusIntent.intentSender)
            }
        } catch (failure: Exception) {
            // Abandons the unfinished session; an error from abandoning is ignored so the original
            // failure is rethrown.
            runCatching { installer.abandonSession(session) }
            throw failure
        }
    }

    fun showPrompt() { prompt.value = true }
    fun markShown(context: Context, code: Long) {
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit {
            // Snoozes the offer for this version code until one hour from now.
            putLong("snooze.$code", System.currentTimeMillis() + 60L * 60 * 1000)
        }
    }
    fun later(context: Context) {
        state.value.release?.let { markShown(context, it.code) }
        prompt.value = false
    }
    fun remindIfDue(context: Context) {
        val current = state.value
        // Only releases not yet installed are re-offered; offer applies the snooze.
        if (current.phase !in setOf("available", "ready")) return
        current.release?.let { offer(context, it) }
    }
    private fun offer(context: Context, release: AppRelease) {
        val until = context.getSharedPreferences("updates", Context.MODE_PRIVATE).getLong("snooze.${release.code}", 0)
        // Only ever raises the prompt; UpdateReminder decides from installed code, release code,
        // snooze end and current time.
        if (!prompt.value && UpdateReminder.isDue(BuildConfig.VERSION_CODE.toLong(), release.code, until, System.currentTimeMillis())) prompt.value = true
    }

    @SuppressLint("MissingPermission")
    internal fun confirm(context: Context, intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When the app is hidden or starting the activity throws, a notification is posted
        // instead.
        if (AppVisibility.visible.value && runCatching { context.startActivity(intent) }.isSuccess) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("updates", "Обновления приложения", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 7203, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        runCatching {
            // Id 7201 is shared with notifyReady, so this replaces a pending "downloaded"
            // notification.
            manager.notify(7201, NotificationCompat.Builder(context, "updates")
                .setSmallIcon(R.drawable.ic_vpn_connected)
                .setContentTitle("КВН ${state.value.release?.version.orEmpty()}".trim())
                .setContentText("Обновление готово. Нажмите, чтобы установить.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build())
        }
    }

    suspend fun resumeInstall(context: Context) {
        // Runs only after install set installRequested and the permission has since been granted.
        if (!context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getBoolean("installRequested", false) ||
            !context.packageManager.canRequestPackageInstalls()
        ) return
        // Refreshes state without downloading; install follows only if a verified cached APK made
        // the phase "ready".
        check(context, automaticDownload = false)
        if (state.value.phase == "ready") install(context)
    }

    private fun notifyReady(context: Context, release: AppRelease) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "updates",
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val open = PendingIntent.getActivity(
            context,
            7201,
            Intent(context, MainActivity::class.java).putExtra("updates", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        runCatching {
            manager.notify(
                7201,
                NotificationCompat.Builder(context, "updates")
                    .setSmallIcon(R.drawable.ic_vpn_connected)
                    .setContentTitle("КВН ${release.version}")
                    .setContentText("Обновление скачано. Нажмите, чтобы установить.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    private fun file(context: Context, release: AppRelease) =
        File(context.filesDir, "updates/kvn-${release.code}.apk")

    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65536)
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Two lowercase hex digits per byte, 64 in all, the form parse requires for sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
