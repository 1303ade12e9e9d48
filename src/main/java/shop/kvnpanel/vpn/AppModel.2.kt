package shop.kvnpanel.vpn

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException
import shop.kvnpanel.vpn.data.SecureStore
import shop.kvnpanel.vpn.vpn.Diagnostics
import shop.kvnpanel.vpn.vpn.KvnVpnService

class AppModel(application: Application) : AndroidViewModel(application) {
    val store = SecureStore(application)
    private val api = Api(application.applicationContext)
    private val mutable = MutableStateFlow(AppState(favorites = store.favorites()))
    val state: StateFlow<AppState> = mutable
    private var statusJob: Job? = null
    private var refreshJob: Job? = null
    private var telegramJob: Job? = null
    private var loggingOut = false

    /** Sends the protection action to the VPN service, ignoring any failure to start it. */
    fun refreshProtection() {
        runCatching {
            getApplication<Application>().startService(
                Intent(getApplication<Application>(), KvnVpnService::class.java).setAction("kvn.protection")
            )
        }
    }

    fun message(value: String) = update { it.copy(message = value) }

    /**
     * Adopts a session cookie that differs from the stored one: running jobs and the connection
     * are dropped, the cookie is stored and the state is reloaded for it.
     */
    fun syncCabinetSession(cookie: String) {
        // Stops a reload loop: logging out, a blank cookie or the already stored cookie changes
        // nothing.
        if (loggingOut || cookie.isBlank() || cookie == store.read("cookie")) return
        statusJob?.cancel()
        statusJob = null
        refreshJob?.cancel()
        refreshJob = null
        disconnect()
        store.write("cookie", cookie)
        // Server state and its cache belonged to the previous account.
        store.write("servers", "")
        // Only favorites carry over to the new account's state.
        mutable.value = AppState(favorites = store.favorites())
        refresh()
    }

    fun login(email: String, password: String, register: Boolean = false, code: String = "") {
        // Ignored while a request is in flight, so attempts never overlap.
        if (state.value.loading) return
        // Abandon any pending Telegram or code login before a password attempt.
        statusJob?.cancel()
        statusJob = null
        telegramJob?.cancel()
        store.write("telegramLoginPending", "")
        cancelCodeLogin()
        refreshJob?.cancel()
        refreshJob = null
        viewModelScope.launch {
            update { it.copy(loading = true, message = "") }
            try {
                val path = if (register) "/api/email/register" else "/api/email/password-login"
                api.call(path, JSONObject().put("email", email.trim()).put("password", password).put("code", code))
                // Authentication is judged by whether the call stored a cookie, not by the
                // response body.
                update { it.copy(authenticated = !store.read("cookie").isBlank(), needsCode = false) }
                load()
            } catch (error: ApiException) {
                update {
                    it.copy(
                        message = error.message.orEmpty(),
                        needsCode = error.code == "verification_required" || it.needsCode,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.record(getApplication(), "login", error)
                // An authenticated state here means login worked but load() failed.
                message(
                    if (state.value.authenticated) "Вход выполнен. Не удалось загрузить данные. Попробуйте обновить профиль."
                    else "Не удалось связаться с сервером. Повторите попытку."
                )
            } finally {
                // Runs on cancellation too, so loading is never left stuck.
                update { it.copy(loading = false) }
            }
        }
    }

    fun telegramLogin(open: (String) -> Unit) {
        telegramJob?.cancel()
        cancelCodeLogin()
        telegramJob = viewModelScope.launch {
            try {
                // The proof stays on the device; only its hash leaves it.
                val proof = UUID.randomUUID().toString() + UUID.randomUUID().toString()
                // The server receives the SHA-256 of the proof as the challenge.
                val hash = MessageDigest.getInstance("SHA-256").digest(proof.toByteArray())
                // Lowercase hex, 64 characters for the 32-byte digest.
                val challenge = hash.joinToString("") { byte -> "%02x".format(byte) }
                val response = api.call("/api/mobile/telegram/start", JSONObject().put("challenge", challenge)) as JSONObject
                val url = response.optString("url").ifBlank { response.optString("bot_url") }
                if (!url.startsWith("https://t.me/")) {
                    throw IllegalArgumentException("Откройте вход через Telegram в кабинете на сайте.")
                }
                // Expires 600,000 ms (10 minutes) after the start call returns.
                val pending = JSONObject()
                    .put("token", response.getString("token"))
                    .put("proof", proof)
                    .put("expires", System.currentTimeMillis() + 10 * 60_000)
                // Stored before opening Telegram so the token and proof are available while the
                // user is away.
                store.write("telegramLoginPending", pending.toString())
                open(url)
                awaitTelegramLogin(pending)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message("Не удалось открыть вход через Telegram. Попробуйте ещё раз.")
            }
        }
    }

}
