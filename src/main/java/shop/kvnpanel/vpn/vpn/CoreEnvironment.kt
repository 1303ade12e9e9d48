/*
 * Prepares the libv2ray core once per process. It binds the Go runtime to the application context
 * and copies geoip.dat and geosite.dat from assets into files/core when they are missing. It then
 * passes that directory and a key to initCoreEnv; the key is the unpadded URL-safe Base64 of a
 * SHA-256 hash of the device id.
 */
package shop.kvnpanel.vpn.vpn

import android.content.Context
import android.util.Base64
import go.Seq
import libv2ray.Libv2ray
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

object CoreEnvironment {
    private var ready = false

    @Synchronized
    fun initialize(context: Context, deviceId: String) {
        if (ready) return
        Seq.setContext(context.applicationContext)
        val assetDir = File(context.filesDir, "core").apply { mkdirs() }
        listOf("geoip.dat", "geosite.dat").forEach { name ->
            val target = File(assetDir, name)
            if (target.isFile && target.length() > 0) return@forEach
            // Writing to a .tmp file first and then renaming means an interrupted copy never
            // leaves a partial file that the size check above would accept.
            val temporary = File(assetDir, "$name.tmp")
            context.assets.open(name).use { input ->
                FileOutputStream(temporary).use { output -> input.copyTo(output) }
            }
            check(temporary.renameTo(target)) { "Не удалось подготовить файлы VPN." }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        val key = Base64.encodeToString(digest, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        Libv2ray.initCoreEnv(assetDir.absolutePath, key)
        // The flag is set only after every step succeeds, so an exception leaves it false and a
        // later call retries.
        ready = true
    }
}
