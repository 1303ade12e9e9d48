/*
 * Resumes a waiting coroutine when an android.webkit callback fires, whatever Boolean value
 * arrives.
 */
package shop.kvnpanel.vpn

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class LogoutReceiveValueCallback(
    private val continuation: CancellableContinuation<Unit>
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        // Skips resuming once the continuation is cancelled or already resumed.
        if (continuation.isActive) continuation.resume(Unit)
    }
}
