// Stand-in backend's content: the server catalog in each subscription format, the TV code's QR picture
// (a placeholder pattern, not a real QR code) and the update APK. Host code for tests and the start.
package stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import jdk.security.jarsigner.JarSigner
import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Servers

/** Servers on the loopback [ports]: links (vless, vmess, trojan, ss, socks), Xray JSON, an AmneziaWG config, a Base64 body. */
class Catalog(ports: List<Int>) {
    private fun name(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun b64(value: String) = Base64.getEncoder().encodeToString(value.toByteArray())
    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    val links = listOf(
        "vless://$UUID@127.0.0.1:${ports[0]}?type=tcp&security=none&encryption=none#${name("🇳🇱 Netherlands")}",
        "vmess://" + b64(JSONObject().put("v", "2").put("ps", "🇩🇪 Germany").put("add", "127.0.0.1").put("port", ports[1])
            .put("id", UUID).put("aid", 0).put("scy", "auto").put("net", "tcp").put("tls", "").toString()),
        "trojan://secret@127.0.0.1:${ports[2]}?type=tcp&security=none#${name("🇫🇮 Finland")}",
        "ss://chacha20-ietf-poly1305:secret@127.0.0.1:${ports[3]}#${name("🇸🇪 Sweden")}",
        "socks://kvn:secret@127.0.0.1:${ports[4]}#${name("🇵🇱 Poland")}",
    ).joinToString("\n")

    private val proxy = JSONObject().put("tag", "proxy").put("protocol", "vless")
        .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", ports[5])
            .put("users", JSONArray().put(JSONObject().put("id", UUID).put("encryption", "none"))))))
        .put("streamSettings", JSONObject().put("network", "tcp").put("security", "none"))
    val xray = JSONArray().put(JSONObject().put("remarks", "🇺🇸 United States").put("outbounds", JSONArray().put(proxy)
        .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject())))).toString(2)

    val awg = "[Interface]\nPrivateKey = ${key()}\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1\nJc = 4\nJmin = 40\nJmax = 70\n" +
        "S1 = 0\nS2 = 0\nH1 = 1\nH2 = 2\nH3 = 3\nH4 = 4\n# Name = 🇯🇵 Japan\n\n[Peer]\nPublicKey = ${key()}\n" +
        "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:${ports[6]}\nPersistentKeepalive = 25\n"

    val base64Body = b64("vless://$UUID@127.0.0.1:${ports[7]}?type=tcp&security=none#${name("🇬🇧 United Kingdom")}\n" +
        "trojan://secret@127.0.0.1:${ports[7]}?type=tcp&security=none#${name("🇹🇷 Turkey")}\n")

    fun body(format: String): String? = when (format) {
        "links" -> links
        "xray" -> xray
        "awg" -> awg
        else -> null
    }

    /** Server ids (as the app derives them) in the order the service ranks them: last listed first. */
    val nodeOrder: List<String> by lazy {
        runCatching { (FORMATS.map { body(it)!! } + base64Body).flatMap { Servers.parse(it) }.map { it.id }.reversed() }
            .onFailure { println("[stand-in] node_order unavailable: $it") }.getOrDefault(emptyList())
    }

    companion object {
        val FORMATS = listOf("links", "xray", "awg")
        private const val UUID = "6f1c2a3e-4b5d-4e6f-8a7b-9c0d1e2f3a4b"

        /** A 25×25-module picture with QR-like corner marks and cells taken from the code's hash. */
        fun qrPng(code: String): ByteArray {
            val hash = StandInServer.sha256(code.toByteArray())
            val scale = 8
            val image = BufferedImage(33 * scale, 33 * scale, BufferedImage.TYPE_INT_RGB)
            fun finder(dx: Int, dy: Int) = dx == 0 || dx == 6 || dy == 0 || dy == 6 || dx in 2..4 && dy in 2..4
            for (y in 0 until 33) for (x in 0 until 33) {
                val mx = x - 4
                val my = y - 4
                val inside = mx in 0..24 && my in 0..24
                val corner = listOf(0 to 0, 18 to 0, 0 to 18).firstOrNull { (cx, cy) -> mx - cx in 0..6 && my - cy in 0..6 }
                val dark = inside && if (corner != null) {
                    finder(mx - corner.first, my - corner.second)
                } else {
                    val bit = my * 25 + mx
                    hash[(bit / 4) % hash.length].digitToInt(16) shr (bit % 4) and 1 == 1
                }
                val rgb = if (dark) 0x000000 else 0xFFFFFF
                for (py in 0 until scale) for (px in 0 until scale) image.setRGB(x * scale + px, y * scale + py, rgb)
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

/**
 * The update on offer: a tiny APK-like zip (binary AndroidManifest.xml with the app's package and
 * [VERSION_CODE], a placeholder classes.dex), JAR-signed (v1) with the stand-in's own key.
 */
class Apk(keystore: File) {
    val path = "/static/kvn-android-$VERSION_NAME-beta.apk"
    /** The signer's certificate (DER); the installed app's signer would have to match it. */
    val certificate: ByteArray
    val bytes: ByteArray
    val sha256: String

    init {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, "changeit".toCharArray()) } }
        val alias = store.aliases().toList().first()
        val chain = store.getCertificateChain(alias).map { it as X509Certificate }
        certificate = chain.first().encoded
        val unsigned = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(manifest()); zip.closeEntry()
                zip.putNextEntry(ZipEntry("classes.dex")); zip.write("dex\n035\u0000".toByteArray()); zip.closeEntry()
            }
        }.toByteArray()
        bytes = runCatching {
            val file = File.createTempFile("stand-in", ".apk").apply { deleteOnExit(); writeBytes(unsigned) }
            val signer = JarSigner.Builder(store.getKey(alias, "changeit".toCharArray()) as PrivateKey,
                CertificateFactory.getInstance("X.509").generateCertPath(chain))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT").build()
            ByteArrayOutputStream().also { out -> ZipFile(file).use { signer.sign(it, out) } }.toByteArray().also { file.delete() }
        }.getOrElse { println("[stand-in] APK left unsigned: $it"); unsigned }
        sha256 = StandInServer.sha256(bytes)
    }

    /** Android's binary XML for `<manifest package=… android:versionCode=… android:versionName=…/>`. */
    private fun manifest(): ByteArray {
        val strings = listOf("versionCode", "versionName", "android", "http://schemas.android.com/apk/res/android",
            "manifest", "package", "shop.kvnpanel.vpn", VERSION_NAME)
        val text = Chunk()
        val offsets = strings.map { value -> text.size().also { text.u16(value.length); value.forEach { text.u16(it.code) }; text.u16(0) } }
        while (text.size() % 4 != 0) text.write(0)
        val body = Chunk()
        body.u16(0x0001); body.u16(28); body.u32(28 + 4 * strings.size + text.size()); body.u32(strings.size); body.u32(0)
        body.u32(0); body.u32(28 + 4 * strings.size); body.u32(0); offsets.forEach(body::u32); body.write(text.toByteArray())
        body.u16(0x0180); body.u16(8); body.u32(16); body.u32(0x0101021b); body.u32(0x0101021c)
        fun node(type: Int, size: Int) { body.u16(type); body.u16(16); body.u32(size); body.u32(1); body.u32(-1) }
        node(0x0100, 24); body.u32(2); body.u32(3)
        node(0x0102, 96); body.u32(-1); body.u32(4); body.u16(20); body.u16(20); body.u16(3); body.u16(0); body.u16(0); body.u16(0)
        fun attribute(ns: Int, name: Int, raw: Int, type: Int, data: Int) {
            body.u32(ns); body.u32(name); body.u32(raw); body.u16(8); body.write(0); body.write(type); body.u32(data)
        }
        attribute(3, 0, -1, 0x10, VERSION_CODE.toInt())
        attribute(3, 1, 7, 0x03, 7)
        attribute(-1, 5, 6, 0x03, 6)
        node(0x0103, 24); body.u32(-1); body.u32(4)
        node(0x0101, 24); body.u32(2); body.u32(3)
        return Chunk().apply { u16(0x0003); u16(8); u32(8 + body.size()); write(body.toByteArray()) }.toByteArray()
    }

    private class Chunk : ByteArrayOutputStream() {
        fun u16(value: Int) { write(value and 0xFF); write(value shr 8 and 0xFF) }
        fun u32(value: Int) { u16(value and 0xFFFF); u16(value ushr 16) }
    }

    companion object {
        const val VERSION_CODE = 26L
        const val VERSION_NAME = "1.1"
    }
}
