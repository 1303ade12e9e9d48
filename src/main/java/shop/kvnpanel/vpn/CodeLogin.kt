/*
 * Groups a login code with its URL, optional QR bitmap, expiry and error.
 */
package shop.kvnpanel.vpn

import android.graphics.Bitmap

data class CodeLogin(
    val code: String = "",
    val url: String = "",
    val qr: Bitmap? = null,
    val expiresAt: Long = 0L,
    val error: String = "",
)
