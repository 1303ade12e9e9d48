package shop.kvnpanel.vpn.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import org.amnezia.awg.GoBackend

/**
 * Runs the AmneziaWG engine on a dedicated thread, driven by messages sent to its binder:
 * 1 starts the tunnel, 2 reports traffic stats, 3 stops it and 4 kills this process.
 */
class AwgWorkerService : VpnService() {
  private lateinit var thread: HandlerThread
  private lateinit var worker: Handler
  private var handle = -1
  private val commands: Messenger by lazy {
    Messenger(Handler(Looper.getMainLooper()) { message ->
      if (message.what == 4) Process.killProcess(Process.myPid()) else worker.sendMessage(Message.obtain(message))
      true
    })
  }

  override fun onBind(intent: Intent?): IBinder = commands.binder

  override fun onCreate() {
    super.onCreate()
    thread = HandlerThread("awg-engine").apply { start() }
    worker = Handler(thread.looper) { request ->
      val response = Message.obtain().apply { what = request.what; arg1 = request.arg1 }
      val payload = Bundle()
      runCatching {
        when (request.what) {
          1 -> {
            // Starting again stops any running tunnel first, so only one handle is ever live.
            if (handle >= 0) GoBackend.awgTurnOff(handle)
            handle = -1
            val tun = request.data.getParcelable<ParcelFileDescriptor>("tun")
              ?: error("Нет VPN-интерфейса.")
            tun.use {
              // detachFd passes ownership of the descriptor to the engine, so closing the wrapper
              // leaves the tunnel open.
              handle = GoBackend.awgTurnOn("kvn", it.detachFd(), request.data.getString("config").orEmpty())
            }
            if (handle < 0) error("AmneziaWG: ошибка запуска ($handle).")
            val v4 = GoBackend.awgGetSocketV4(handle)
            val v6 = GoBackend.awgGetSocketV6(handle)
            // A negative socket means that address family is unused. Protected sockets keep the
            // engine's own traffic out of the tunnel; without them the engine is stopped again.
            if (v4 >= 0 && !protect(v4) || v6 >= 0 && !protect(v6)) {
              GoBackend.awgTurnOff(handle)
              handle = -1
              error("Check failed.")
            }
          }
          2 -> {
            if (handle < 0) error("AmneziaWG остановлена.")
            val config = GoBackend.awgGetConfig(handle).orEmpty()
            // Matching lines are summed across peers: "rx_bytes=100" and "rx_bytes=50" give 150.
            // Non-numeric values count as 0. The handshake time is the latest of the peers'.
            payload.putLong("rx", config.total("rx_bytes"))
            payload.putLong("tx", config.total("tx_bytes"))
            payload.putLong("handshake", config.lineSequence().filter { it.startsWith("last_handshake_time_sec=") }
              .maxOfOrNull { it.substringAfter('=').toLongOrNull() ?: 0L } ?: 0L)
          }
          3 -> {
            if (handle >= 0) {
              snapshot()
              GoBackend.awgTurnOff(handle)
            }
            handle = -1
          }
        }
      }.onFailure {
        // Fatal VM errors propagate. Anything else is returned to the caller as "error".
        if (it is VirtualMachineError || it is ThreadDeath) throw it
        payload.putString("error", Diagnostics.describe(it))
      }
      response.data = payload
      // A reply goes out even after a failure and carries the request's what and arg1. A send to a
      // departed client is ignored.
      runCatching { request.replyTo?.send(response) }
      true
    }
  }

  override fun onDestroy() {
    // The engine is stopped on its own thread. quitSafely still runs messages already queued,
    // including this one.
    worker.post {
      if (handle >= 0) runCatching { snapshot(); GoBackend.awgTurnOff(handle) }
      handle = -1
    }
    thread.quitSafely()
    super.onDestroy()
  }

  private fun snapshot() = Unit

  private fun String.total(key: String): Long =
    lineSequence().filter { it.startsWith("$key=") }.sumOf { it.substringAfter('=').toLongOrNull() ?: 0L }
}
