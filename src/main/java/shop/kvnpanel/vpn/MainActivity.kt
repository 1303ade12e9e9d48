/*
 * Hosts the VPN client's single activity and its Compose sign-in screens. The activity passes its
 * connect and open callbacks to NativeApp. Connect gets system VPN consent before telling the
 * model to connect, then may ask once for notification permission. Lifecycle callbacks keep the
 * model fresh: onResume refreshes protection and content and resumes an update install, a loop
 * refreshes every 30 seconds while the activity is started, and onStart and onStop report
 * visibility. Login swaps its form for CodeLoginScreen while the model holds a pending code login,
 * and that screen counts down to the code's expiry.
 */
package shop.kvnpanel.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shop.kvnpanel.vpn.data.AppUpdates
import shop.kvnpanel.vpn.data.AppVisibility

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one instance across configuration changes, and every callback below shares
     * it.
     */
    private val model: AppModel by viewModels()
    /**
     * Created as a field because registerForActivityResult must be called before the activity
     * reaches STARTED. A refused or dismissed consent dialog returns a code other than RESULT_OK,
     * so nothing connects and only a message is shown.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            model.connect()
            askNotification()
        } else model.message("Разрешение VPN не получено. Подключение отменено.")
    }
    /**
     * The result is ignored on purpose. askNotification records the attempt in the store before
     * launching, so this request is not repeated.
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
            // repeatOnLifecycle cancels the block when the activity stops and restarts it on the
            // next start, so the 30-second wait begins again from zero each time. The first delay
            // avoids a second refresh right after the one onResume has just made.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                delay(30_000)
                while (true) {
                    model.refreshContent()
                    // The state is read again on every tick, so signing in or out between ticks
                    // decides whether refreshIfNeeded runs.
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
        // VpnService.prepare returns null when the app already holds VPN consent, so the model
        // connects at once. Otherwise the returned intent opens the system dialog, and its result
        // arrives in vpnPermission.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            model.connect()
            askNotification()
        } else vpnPermission.launch(intent)
    }

    private fun askNotification() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is asked on
        // older devices. The flag is written before the launch, so a denied request is not shown
        // again on later connects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            model.store.setting("notificationAsked") != "true"
        ) {
            model.store.setSetting("notificationAsked", "true")
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun open(url: String) {
        runCatching {
            // Only the https and tg schemes pass. require throws for any other scheme, including a
            // null one, and that failure is caught like a missing handler, so both show the same
            // message.
            val uri = Uri.parse(url).also {
                require(it.scheme == "https" || it.scheme == "tg")
            }
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            model.message("Не удалось открыть ссылку. Проверьте наличие браузера или Telegram.")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so state that changed while the activity was
        // hidden appears as soon as it resumes.
        model.refreshProtection()
        model.refreshContent()
        // resumeInstall suspends, so it runs in lifecycleScope and is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch { AppUpdates.resumeInstall(this@MainActivity) }
        if (model.state.value.authenticated) model.refreshIfNeeded()
    }

    override fun onStart() {
        super.onStart()
        AppVisibility.set(true)
    }

    override fun onStop() {
        // Visibility is cleared before super.onStop, so it reads false from the moment stopping
        // begins.
        AppVisibility.set(false)
        super.onStop()
    }
}

@Composable
fun Login(state: AppState, model: AppModel, open: (String) -> Unit) {
    // A non-null value means a code login is in progress, and the whole form is then replaced.
    val codeLogin by model.codeLogin.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // remember runs the feature lookup once instead of on every recomposition. FEATURE_LEANBACK
    // marks TV-style devices.
    val television = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    // TV devices start the code login right away
    LaunchedEffect(television) {
        // The effect sits above the early return, so it stays in composition while the code screen
        // comes and goes. Cancelling on a TV therefore shows the form and does not restart the
        // code login.
        if (television) model.startCodeLogin()
    }
    val pending = codeLogin
    if (pending != null) {
        CodeLoginScreen(pending) { model.cancelCodeLogin() }
        return
    }
    // These fields use plain remember, so they reset on a configuration change. They also reset
    // after the code screen has replaced the form, because the early return drops them from
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var create by remember { mutableStateOf(false) }
    Column(Modifier.widthIn(max = 520.dp).fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(if (create) "Создать аккаунт" else "Войти в КВН", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Действующая подписка появится после входа. Без подписки — 5 ГБ каждый день.", color = Secondary)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, shape = RoundedCornerShape(12.dp))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(12.dp))
        if (create) Text("Не меньше 8 символов", color = Secondary, fontSize = 12.sp)
        // take(6) cuts typed or pasted input to six characters. The field shows only in create
        // mode after the model reports needsCode.
        if (state.needsCode && create) OutlinedTextField(code, { code = it.take(6) }, Modifier.fillMaxWidth(), label = { Text("6-значный код из письма") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        // In create mode the label reads as email confirmation once a code is needed, and as
        // registration before that. Otherwise it reads as sign-in. The button needs both fields
        // non-blank and no load in progress; the 8-character rule is shown only as a hint.
        Primary(if (create) if (state.needsCode) "Подтвердить email" else "Зарегистрироваться" else "Войти", !state.loading && email.isNotBlank() && password.isNotBlank()) { model.login(email, password, create, code) }
        OutlinedButton(onClick = { model.telegramLogin(open) }, Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(12.dp)) { Text("Войти через Telegram") }
        OutlinedButton(onClick = { model.startCodeLogin() }, Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(12.dp)) { Text("Войти по коду на ТВ") }
        // Switching mode clears the code, so a stale code is not sent with the other mode.
        TextButton(onClick = { create = !create; code = "" }, Modifier.align(Alignment.CenterHorizontally)) { Text(if (create) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться") }
        Text("Продолжая, вы принимаете условия сервиса. Для бесплатного доступа приложение считает трафик и передаёт его расход в ваш аккаунт.", color = Secondary, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Top) {
            TextButton({ open("https://vpn-service.example/terms") }) { Text("Условия") }
            TextButton({ open("https://vpn-service.example/privacy") }) { Text("Конфиденциальность") }
        }
    }
}

/**
 * Shared full-width filled button in the action colour, used for the form's main action.
 */
@Composable private fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 50.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ActionBlue, contentColor = Color.White)) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun CodeLoginScreen(login: CodeLogin, cancel: () -> Unit) {
    BackHandler(onBack = cancel)
    // elapsedRealtime is monotonic and keeps counting during sleep, so changes to the wall clock
    // do not affect the countdown. expiresAt must use the same clock for the subtraction below to
    // hold.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on expiresAt, so a new code restarts the ticker. The loop ends when the screen leaves
    // composition, and each one-second update recomposes the countdown.
    LaunchedEffect(login.expiresAt) {
        while (true) {
            now.longValue = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The side-by-side layout needs a width greater than the height and at least 600 dp. For
        // example, 960×540 dp qualifies, while 800×1280 dp does not.
        val landscape = maxWidth > maxHeight && maxWidth >= 600.dp
        val textBlock: @Composable () -> Unit = {
            Column(horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Вход по коду", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // Shows one of three states: the code, an error, or a spinner while neither has
                // arrived.
                if (login.code.isNotBlank()) {
                    Text("1. На телефоне откройте КВН в Telegram или кабинет ${login.url} (можно навести камеру на QR-код).\n2. Вкладка «Устройства» → «Ввести код».\n3. Введите код:", color = Secondary, textAlign = if (landscape) TextAlign.Start else TextAlign.Center, lineHeight = 22.sp)
                    // The spoken description puts a space between characters so screen readers
                    // read them one by one, for example code AB12 becomes "A B 1 2".
                    Text(
                        login.code,
                        fontSize = 46.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.semantics { contentDescription = "Код ${login.code.toList().joinToString(" ")}" },
                    )
                    // Integer division floors the milliseconds to seconds, and the value is
                    // clamped at zero. For example, 125 400 ms gives 125 s, shown as 2:05, and an
                    // expired code stays at 0:00.
                    val left = ((login.expiresAt - now.longValue) / 1000).coerceAtLeast(0)
                    // Locale.ROOT keeps ASCII digits in the zero-padded seconds on any device
                    // locale.
                    Text("Приложение войдёт само. Новый код через ${left / 60}:${"%02d".format(Locale.ROOT, left % 60)}.", color = Secondary, fontSize = 14.sp)
                } else if (login.error.isNotBlank()) {
                    Text(login.error, color = Color(0xFFFFD277))
                } else {
                    CircularProgressIndicator(color = ActionBlue)
                }
                OutlinedButton(cancel, Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)) { Text("Отмена") }
            }
        }
        // Nothing is drawn while qr is null. FilterQuality.None scales the bitmap without
        // smoothing so module edges stay sharp, and the padded white background gives scanners a
        // clear margin.
        val qr: @Composable () -> Unit = {
            login.qr?.let {
                Image(it.asImageBitmap(), "QR-код для входа", Modifier.size(if (landscape) 240.dp else 200.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp), filterQuality = FilterQuality.None)
            }
        }
        if (landscape) {
            Row(Modifier.fillMaxSize().padding(40.dp), horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill = false lets the text shrink to leave room for the QR code
                // without stretching to take all the remaining width.
                Box(Modifier.weight(1f, fill = false)) { textBlock() }
                qr()
            }
        } else {
            // The stacked layout scrolls, so the code, QR and cancel button stay reachable on
            // short screens.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(20.dp)) {
                textBlock()
                qr()
            }
        }
    }
}
