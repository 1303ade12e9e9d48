/*
 * Coroutine exception handler that records uncaught coroutine failures under "service/uncaught",
 * using the given service.
 */
package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class ServiceExceptionHandler(
    private val service: KvnVpnService,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // runCatching stops a failure while recording from escaping the handler itself.
        runCatching { Diagnostics.record(service, "service/uncaught", exception) }
    }
}
