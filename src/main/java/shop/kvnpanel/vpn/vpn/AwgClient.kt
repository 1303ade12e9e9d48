/*
 * Runs AmneziaWG commands in AwgWorkerService through a bound-service Messenger and waits for each
 * reply. request binds on first use, waits for the service Messenger in ready, and sends a
 * numbered Message whose reply is matched back through pending. fail rejects ready and every
 * waiting request with one stored error, so after any failure each later request throws at once.
 * close sends stop code 3, then abort sends code 4, waits briefly for the service to go away, and
 * unbinds.
 */
package shop.kvnpanel.vpn.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Клиент процесса AmneziaWG. */
class AwgClient(private val context: Context) {
    /** Ожидающие ответа запросы по их номеру. */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    /**
     * Ids start at 1; each id goes out as arg1 and keys the reply in pending.
     */
    private val sequence = AtomicInteger()
    private var bound = false
    private var remote: Messenger? = null
    /**
     * Completes once; if fail runs first, every later await throws the error.
     */
    private val ready = CompletableDeferred<Messenger>()
    /**
     * Completed only on disconnect or dead binding; close waits on it.
     */
    internal val terminated = CompletableDeferred<Unit>()
    private var aborted = false
    @Volatile private var failure: IllegalStateException? = null

    /**
     * Runs on the main looper; a reply whose id was already removed, for example after a timeout,
     * is dropped.
     */
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        pending.remove(message.arg1)?.complete(message.data)
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val messenger = Messenger(binder)
            remote = messenger
            // A connection that arrives after abort gets the stop command at once instead of being
            // handed to requests.
            if (aborted) runCatching { messenger.send(Message.obtain(null, 4)) }
            else ready.complete(messenger)
        }
        override fun onServiceDisconnected(name: ComponentName) { terminated.complete(Unit); fail() }
        override fun onBindingDied(name: ComponentName) { terminated.complete(Unit); fail() }
        override fun onNullBinding(name: ComponentName) = fail()
    }

    /**
     * Completing ready has no effect if it already holds a Messenger; only waiting requests then
     * fail.
     */
    private fun fail() {
        val error = IllegalStateException("Движок AmneziaWG остановился. Откройте диагностику в приложении.")
        failure = error
        ready.completeExceptionally(error)
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
    }

    /**
     * The 12 second limit covers binding, connecting and the reply together; on timeout the
     * finally block removes the id.
     */
    private suspend fun request(what: Int, data: Bundle = Bundle()): Bundle = withTimeout(12_000) {
        if (aborted) throw IllegalStateException("Подключение отменено.")
        failure?.let { throw it }
        if (!bound) {
            bound = context.bindService(Intent(context, AwgWorkerService::class.java), connection, Context.BIND_AUTO_CREATE)
            if (!bound) throw IllegalStateException("Не удалось запустить процесс AmneziaWG.")
        }
        val messenger = ready.await()
        val id = sequence.incrementAndGet()
        val response = CompletableDeferred<Bundle>()
        pending[id] = response
        try {
            failure?.let { throw it } // повторная проверка после ожидания подключения
            messenger.send(Message.obtain(null, what).apply { arg1 = id; this.data = data; replyTo = replies })
            val reply = response.await()
            // The service reports failure through the "error" string, which becomes the thrown
            // message.
            reply.getString("error")?.let { throw IllegalStateException(it) }
            reply
        } finally { pending.remove(id) }
    }

    suspend fun start(fd: ParcelFileDescriptor, config: String) {
        request(
            1,
            Bundle().apply {
                putParcelable("tun", fd)
                putString("config", config)
            }
        )
    }

    suspend fun status(): Bundle = request(2)
    /**
     * Uses the same code 2 as status; a missing rx or tx reads as 0.
     */
    suspend fun stats(): Pair<Long, Long> =
        request(2).let { it.getLong("rx") to it.getLong("tx") }

    suspend fun close() {
        if (!bound) { release(); return }
        var stopError: Throwable? = null
        // Stop code 3 gets 2 seconds and is skipped once aborted.
        try { if (!aborted) withTimeout(2_000) { request(3) } }
        catch (throwable: Throwable) { stopError = throwable }
        // Команда остановки посылается и после неудачного запроса.
        abort()
        // NonCancellable keeps this wait of up to 2 seconds even when the caller is cancelled; a
        // timeout is ignored.
        withContext(NonCancellable) { withTimeoutOrNull(2_000) { terminated.await() } }
        // Unbinds before rethrowing so the binding is dropped in both outcomes.
        if (stopError != null) { release(); throw stopError }
        release()
    }

    /** Посылает сервису команду остановки и завершает ожидающие запросы с ошибкой. */
    fun abort() {
        aborted = true
        runCatching { remote?.send(Message.obtain(null, 4)) }
        fail()
    }

    /** Только отсоединяется от сервиса; команду остановки не посылает. */
    fun release() {
        // The bound flag keeps unbindService from running twice.
        if (bound) { context.unbindService(connection); bound = false }
        fail()
    }
}
