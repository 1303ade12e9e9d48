package shop.kvnpanel.vpn

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.AppVisibility
import shop.kvnpanel.vpn.data.ControlPlane

class AppModel(application: Application) : AndroidViewModel(application) {
    internal val api: Api
    val state: StateFlow<AppState>

    private var codeJob: Job? = null
    internal var refreshJob: Job? = null
    private var telegramJob: Job? = null
    private val mutableCodeLogin = MutableStateFlow<CodeLogin?>(null)

    fun startCodeLogin() {
        // Only one login loop runs at a time, and a repeated start is ignored.
        if (codeJob?.isActive == true) return
        telegramJob?.cancel()
        mutableCodeLogin.value = CodeLogin()
        codeJob = viewModelScope.launch {
            var approved = false
            while (isActive) {
                // The server gets the SHA-256 hex of the proof; the proof itself is revealed only when polling.
                val proof = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                val challenge = MessageDigest.getInstance("SHA-256").digest(proof.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                val created = try {
                    val body = JSONObject()
                        .put("challenge", challenge)
                        .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                    api.call("/api/mobile/code/start", body)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Only the rate-limit message from the server is shown. Any other failure
                    // shows a generic text and retries after 10 s.
                    val message = if (error is ApiException && error.code == "too_many_attempts") {
                        error.message.orEmpty()
                    } else {
                        "Не удалось получить код. Проверьте интернет."
                    }
                    mutableCodeLogin.value = CodeLogin(error = message)
                    delay(10_000)
                    continue
                }
                val code = created.optString("code")
                val token = created.optString("token")
                // Uses elapsedRealtime, so wall-clock changes do not matter. For example,
                // expires_in 600 gives now + 600000 ms.
                val expiresAt = SystemClock.elapsedRealtime() + created.optLong("expires_in", 600L) * 1000L
                val url = created.optString("url", "https://tunnel-service.example/tv")
                    .removePrefix("https://")
                mutableCodeLogin.value = CodeLogin(code = code, url = url, expiresAt = expiresAt)
                val qr = withContext(Dispatchers.IO) { loadCodeQr(code) }
                // The QR is attached only if the same code is still shown, so a newer code or a
                // cancelled login is never overwritten.
                mutableCodeLogin.update { if (it?.code == code) it.copy(bitmap = qr) else it }

                // Poll until approval; a consumed, expired or rejected code starts over with a new one.
                while (isActive && SystemClock.elapsedRealtime() < expiresAt - 5_000) {
                    delay(3_000)
                    // Polling pauses while the app is not visible.
                    AppVisibility.visible.first { it }
                    try {
                        val body = JSONObject().put("token", token).put("proof", proof)
                        val status = api.call("/api/mobile/code/status", body).optString("status")
                        when (status) {
                            "approved" -> {
                                approved = true
                                break
                            }
                            "consumed", "expired" -> break
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: ApiException) {
                        break
                    } catch (_: Exception) {
                    }
                }
                if (approved) {
                    mutableCodeLogin.value = null
                    // Any running refresh is cancelled and awaited, so it cannot finish with
                    // pre-login state after the cookie is re-read.
                    refreshJob?.cancelAndJoin()
                    break
                }
            }
            if (approved) {
                refreshJob = null
                update { it.copy(hasCookie = store.read("cookie").isNotBlank()) }
                refresh()
            }
        }
    }

    fun cancelCodeLogin() {
        codeJob?.cancel()
        codeJob = null
        mutableCodeLogin.value = null
    }

    @Throws(IOException::class)
    internal fun loadCodeQr(code: String): Bitmap? {
        // Dashes are dropped from the path, so "AB-12" requests ".../qr/AB12".
        val connection = ControlPlane.connection(URL("https://tunnel-service.example/api/mobile/code/qr/${code.replace("-", "")}"), getApplication<Application>())
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            // Redirects are not followed, and any non-200 response yields no QR.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            return connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }
}
