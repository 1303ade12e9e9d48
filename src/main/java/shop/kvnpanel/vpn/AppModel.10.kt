package shop.kvnpanel.vpn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import shop.kvnpanel.vpn.data.Api
import shop.kvnpanel.vpn.data.ApiException

// Payment, promo code, payment list and device revocation actions, plus a helper
// that turns errors into user-facing messages.
class AppModel(application: Application) : AndroidViewModel(application) {
    private var paymentJob: Job? = null
    private val api = Api(application)
    private val state: StateFlow<AppState> = MutableStateFlow(AppState())

    fun pay(plan: JSONObject, open: (String) -> Unit) {
        viewModelScope.launch {
            update { it.copy(loading = true) }
            try {
                val r = api.call(
                    "/api/payments/platega/create",
                    JSONObject()
                        .put("tariff", plan.optString("key"))
                        .put("expected_amount", plan.optInt("amount"))
                        .put("expected_days", plan.optInt("days")),
                )
                // Prefers "payment_url" and falls back to "url" when it is missing or blank.
                val url = r.optString("payment_url").ifBlank { r.optString("url") }
                // A failing require raises IllegalArgumentException, so friendly() shows this text
                // to the user instead of the generic default.
                require(url.startsWith("https://")) { "Ссылка на оплату пока недоступна." }
                update { it.copy(payment = r) }
                open(url)
                // Only one payment is watched at a time; a new payment stops polling of the
                // previous one.
                paymentJob?.cancel()
                paymentJob = viewModelScope.launch { watchPayment(r) }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing an error message.
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось создать платёж."))
            } finally {
                // Runs on every path, so the loading flag never stays set.
                update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Only ApiException and IllegalArgumentException messages reach the user; other errors, or a
     * blank message, fall back to the default.
     */
    private fun Throwable.friendly(default: String): String {
        val text = message?.takeIf(String::isNotBlank)
        return if ((this is ApiException || this is IllegalArgumentException) && text != null) text else default
    }

    fun promo(code: String) {
        viewModelScope.launch {
            try {
                val response = api.call("/api/promo", JSONObject().put("code", code.trim()))
                message(response.optString("message", "Промокод применён."))
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось применить промокод."))
            }
        }
    }

    fun loadPayments() {
        viewModelScope.launch {
            try {
                val response = api.call("/api/mobile/payments")
                // A missing "payments" array becomes an empty list.
                update { it.copy(payments = response.optJSONArray("payments") ?: JSONArray()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось загрузить оплаты."))
            }
        }
    }

    fun revokeDevice(id: Long) {
        viewModelScope.launch {
            try {
                api.call("/api/devices/$id/revoke", JSONObject())
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message(e.friendly("Не удалось отключить устройство."))
            }
        }
    }

}
