/*
 * Runs a blocking HTTP block on an IO worker and suspends the caller until it ends, tying each run
 * to a network generation. Each run adds an Active entry to a shared set. networkChanged bumps the
 * generation and aborts every entry from an older one, failing its caller with
 * InterruptedIOException. A per-run AtomicBoolean lets only the first of completion, failure or
 * abort resume the caller, and cancellation also claims it.
 */
package shop.kvnpanel.vpn.data

import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object HttpTraffic {
    private val generation = AtomicLong()
    private val leases = ConcurrentHashMap.newKeySet<Active>()
    private val workers = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun <T> run(block: (HttpLease) -> T): T = suspendCancellableCoroutine { continuation ->
        val lease = HttpLease(generation.get())
        val done = AtomicBoolean()
        val active = Active(lease) {
            lease.stop()
            if (done.compareAndSet(false, true)) {
                continuation.resumeWithException(InterruptedIOException("Network changed"))
            }
        }
        leases.add(active)
        // The network may have changed between reading the generation and registering the lease.
        if (lease.generation != generation.get()) active.abort()
        val job = workers.launch {
            try {
                lease.check()
                val value = block(lease)
                lease.check()
                if (done.compareAndSet(false, true)) continuation.resume(value)
            } catch (error: Throwable) {
                // Fatal JVM errors are rethrown into the worker scope instead of being passed to
                // the caller.
                if (error is VirtualMachineError || error is ThreadDeath) throw error
                if (done.compareAndSet(false, true)) continuation.resumeWithException(error)
            } finally {
                lease.stop()
                lease.close()
                leases.remove(active)
            }
        }
        continuation.invokeOnCancellation {
            done.set(true)
            lease.stop()
            job.cancel()
            // A worker cancelled before it started never reaches its finally.
            leases.remove(active)
            workers.launch { lease.close() }
        }
    }

    fun networkChanged() {
        val current = generation.incrementAndGet()
        // For example, a lease taken at generation 3 is aborted once current becomes 4. Leases
        // taken afterwards carry 4 and are kept.
        leases.filter { it.lease.generation < current }.forEach { active ->
            active.abort()
            workers.launch { active.lease.close() }
        }
    }

    /**
     * Pairs a lease with its abort callback, so networkChanged can fail the waiting caller without
     * touching the continuation directly.
     */
    private data class Active(val lease: HttpLease, val abort: () -> Unit)
}
