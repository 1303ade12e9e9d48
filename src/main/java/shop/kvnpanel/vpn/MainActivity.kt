package shop.kvnpanel.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.AppVisibility

class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()
    private val permission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            model.connect()
            askNotification()
        } else model.message("Разрешение VPN не получено. Подключение отменено.")
    }
    /**
     * The result is ignored, and connecting goes ahead either way.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AppUpdates.schedule(this)
        // Refresh content every 30 seconds while the activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The first wait comes before any refresh because onResume has just refreshed.
                // repeatOnLifecycle cancels this loop on stop and restarts it, with the same wait,
                // on the next start.
                delay(30_000)
                while (true) {
                    model.refreshContent()
                    val state = model.state.value
                    if (state.authenticated) model.refreshIfNeeded()
                    delay(30_000)
                }
            }
        }
        setContent {
            NativeApp(model, ::connect, ::open)
        }
    }

    private fun connect() {
        // prepare returns null when VPN consent is already granted, so the system dialog is only
        // shown when it is needed.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            model.connect()
            askNotification()
        } else permission.launch(intent)
    }

    private fun askNotification() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            model.store.setting("notificationAsked") != "true"
        ) {
            // The flag is saved before launching, so the prompt is requested at most once, even if
            // the user dismisses it.
            model.store.setSetting("notificationAsked", "true")
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun open(url: String) {
        runCatching {
            val uri = Uri.parse(url).also {
                // Only https and tg links open. Any other scheme, or no app to handle the link,
                // ends in the failure message.
                require(it.scheme == "https" || it.scheme == "tg")
            }
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            model.message("Не удалось открыть ссылку. Проверьте наличие браузера или Telegram.")
        }
    }

    override fun onResume() {
        super.onResume()
        model.refreshProtection()
        model.refreshContent()
        lifecycleScope.launch { AppUpdates.resumeInstall(this@MainActivity) }
        if (model.state.value.authenticated) model.refreshIfNeeded()
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.set(true)
    }

    override fun onStop() {
        AppVisibility.set(false)
        super.onStop()
    }
}
