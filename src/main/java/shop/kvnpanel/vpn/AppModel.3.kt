package shop.kvnpanel.vpn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.SecureStore

class AppModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureStore(application)
    private val api = Api()
    val codeLogin: StateFlow<CodeLogin> = MutableStateFlow(CodeLogin())
    private var refreshJob: Job? = null

    // Polls the Telegram login status until it is approved, rejected or the pending login expires.
    private suspend fun awaitTelegramLogin(pending: JSONObject) {
        try {
            // optLong gives 0 when "expires" is missing, so the loop never runs and the login ends
            // as expired.
            val deadline = pending.optLong("expires")
            var connected = false
            while (System.currentTimeMillis() < deadline) {
                // Waits before each request, including the first, and lets cancellation interrupt
                // the wait.
                delay(2000)
                try {
                    // A missing token or proof, or a non-object reply, throws past the IOException
                    // catch and ends with the failure message.
                    val result = api.call("/api/mobile/telegram/status", JSONObject().put("token", pending.getString("token")).put("proof", pending.getString("proof"))) as JSONObject
                    if (result.optBoolean("authorized") || result.optString("status") == "approved") {
                        connected = true
                        break
                    }
                    if (result.optString("status") in setOf("failed", "expired", "consumed")) break
                } catch (_: IOException) {
                    // Network errors are ignored; polling goes on until the deadline.
                }
            }
            if (!connected) {
                store.write("telegramLoginPending", "")
                message("Время входа истекло. Нажмите «Войти через Telegram» ещё раз.")
                return
            }
            store.write("telegramLoginPending", "")
            // Waits until any running refresh has finished cancelling before starting a new one.
            refreshJob?.cancelAndJoin()
            refreshJob = null
            refresh()
        } catch (error: CancellationException) {
            // Rethrown so cancellation doesn't show the failure message.
            throw error
        } catch (error: Exception) {
            store.write("telegramLoginPending", "")
            message("Не удалось завершить вход. Нажмите «Войти через Telegram» ещё раз.")
        }
    }
}
