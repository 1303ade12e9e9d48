package shop.kvnpanel.vpn

import android.graphics.Bitmap

/** Renders the login code as a QR bitmap, or returns null if that fails. */
internal suspend fun loadCodeQrOrNull(model: AppModel, code: String?): Bitmap? =
    try {
        // A null code throws here and, like any other failure, yields null.
        model.loadCodeQr(code!!)
    } catch (_: Throwable) {
        null
    }
