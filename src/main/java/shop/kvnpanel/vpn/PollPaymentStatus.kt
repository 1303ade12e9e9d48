/*
 * Checks a payment order's status every four seconds until it is fulfilled, ends unsuccessfully,
 * or the attempts run out, then refreshes the model or shows a message.
 */
package shop.kvnpanel.vpn

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

internal suspend fun pollPaymentStatus(order: JSONObject, model: AppModel) {
    val orderId = order.optLong("order_id")
    // 150 attempts at 4 s each stop polling after about ten minutes; running out ends with no
    // message.
    repeat(150) {
        delay(4_000)
        try {
            val response = model.api.call("/api/payments/platega/orders/$orderId")
            // Any other status, or a missing order, falls through to the next attempt.
            when (response.optJSONObject("order")?.optString("status")) {
                "fulfilled" -> {
                    model.refresh()
                    model.update {
                        it.copy(
                            message = "Оплата получена. Подписка обновлена.",
                            payment = null,
                        )
                    }
                    return
                }

                "failed", "expired", "cancelled" -> {
                    model.message("Платёж не завершён. Статус можно посмотреть в кабинете.")
                    return
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so the broad catch below does not swallow coroutine cancellation.
            throw cancelled
        } catch (_: Exception) {
            // Errors while checking are ignored; polling goes on.
        }
    }
}
