/*
 * Draws the app's Compose screens. NativeApp picks the login or the home screen from AppModel's
 * state and shows its messages in a snackbar. Home reads the connection, transfer rates and IP
 * addresses from VpnRuntime. It draws the connection card, an expiry band, filters, search and the
 * server list. A stack of page names covers the list with the menu, the updates page or a cabinet
 * page, and dialogs for server actions and the diagnostics report sit above everything. PingPill
 * and describe give each server row its latency label and screen-reader text.
 */
package shop.kvnpanel.vpn

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.launch
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.vpn.ConnectionState
import shop.kvnpanel.vpn.vpn.VpnRuntime
import shop.kvnpanel.vpn.vpn.formatSpeed

/**
 * Also used outside this file: the server rows use ActionBlue for the selected tint, LinkBlue for
 * the check mark and Secondary for the globe icon.
 */
val ActionBlue = Color(0xFF0071E3)
val LinkBlue = Color(0xFF70B5FF)
val Secondary = Color(0xFFA1A1A6)

// The root screen: the login while signed out, otherwise the home screen with its pages.
@Composable
fun NativeApp(model: AppModel, connect: () -> Unit, open: (String) -> Unit) {
    // Collected with the lifecycle, so updates pause while the activity is not started.
    val state by model.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The message stays in the state while its snackbar is shown and is cleared when it closes; a
    // new message cancels the one on screen.
    LaunchedEffect(state.message) {
        if (state.message.isNotBlank()) {
            snackbar.showSnackbar(state.message)
            // Runs only after showSnackbar returns. If a new message restarts the effect first,
            // this call is skipped for the old message.
            model.clearMessage()
        }
    }
    MaterialTheme(darkColorScheme(primary = ActionBlue, background = Color.Black, surface = Color.Black)) {
        Scaffold(containerColor = Color.Black, snackbarHost = { SnackbarHost(snackbar, snackbar = snackbarContent) }) { padding ->
            Box(Modifier.padding(padding).fillMaxSize(), Alignment.TopCenter) {
                // Switching between the two drops Home from composition, along with everything it
                // remembers: the page stack, the dialogs and the cabinet cache.
                if (state.authenticated) Home(state, model, connect, open) else Login(state, model, open)
            }
        }
    }
}

/**
 * The home screen. It reads live tunnel data from VpnRuntime and user state from AppModel, and
 * pushes and pops page names for its sub-pages. It opens the server-action dialog from either a
 * row's long press (menuServer) or the model's serverMenu.
 */
@Composable
private fun Home(state: AppState, model: AppModel, connect: () -> Unit, open: (String) -> Unit) {
    val connection by VpnRuntime.connection.collectAsStateWithLifecycle()
    val rates by VpnRuntime.rates.collectAsStateWithLifecycle()
    val addresses by VpnRuntime.addresses.collectAsStateWithLifecycle()
    val serverMenu by model.serverMenu.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The pages over the home screen, the last one shown: "menu", "updates" or a cabinet page.
    val pages = remember { mutableStateListOf<String>() }
    // An empty string stands for the server list itself, which is shown when no page is pushed.
    val page = pages.lastOrNull().orEmpty()
    var settings by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<String?>(null) }
    // Filters, sort and search use rememberSaveable, so they survive a configuration change.
    // Settings, the report and the dismissed reminder use remember and reset when Home is
    // recreated.
    var favoritesOnly by rememberSaveable { mutableStateOf(false) }
    var byPing by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Dismissing the expiry band lasts only while Home stays composed.
    var reminderHidden by remember { mutableStateOf(false) }
    // Set by a row's long press. The "⋮" button instead goes through model.openServerMenu, which
    // feeds serverMenu.
    val menuServer = remember { mutableStateOf<Server?>(null) }
    // The timer on the card subtracts connection.connectedAt from this value, so both must come
    // from elapsedRealtime.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Wall-clock time, because the subscription's expiry is compared against it in milliseconds
    // since the epoch.
    val today = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The cabinet's view is kept between visits and emptied when the signed-in screen leaves.
    val cache = remember { CabinetWebCache() }
    DisposableEffect(cache) { ProfileCacheDisposable(cache) }
    val connected = connection.state == ConnectionState.CONNECTED
    // Keyed only on connected, so the effect restarts when the tunnel goes up or down, not on
    // every latency or message change.
    LaunchedEffect(connected) { ConnectionTimer(connection, now)(connected) }
    val subscription = state.cabinet.optJSONObject("subscription")
    // A missing subscription or expiry passes an empty string. The check below treats any result
    // of 0 or less as unknown.
    val expiresAt = expiryMillis(subscription?.optString("expires_at").orEmpty())
    LaunchedEffect(expiresAt, subscription?.optBoolean("active") == true) {
        subscriptionExpiryTicker(expiresAt, today, subscription?.optBoolean("active") == true)
    }
    // Runs out within a week: the band SubscriptionDays shows in red.
    val expiring = subscription?.optBoolean("active") == true && expiresAt > 0 && expiresAt - today.longValue <= 7 * 86_400_000L
    // BackHandler is enabled only while pages is non-empty, and the on-screen back button appears
    // only then too, so removeAt never runs on an empty list.
    val back: () -> Unit = { pages.removeAt(pages.lastIndex) }
    BackHandler(pages.isNotEmpty(), back)
    // An empty query matches every name. The favorites filter applies first, then a
    // case-insensitive substring match on the display or country name.
    val shown = state.servers.filter { (!favoritesOnly || it.id in state.favorites) && (it.displayName.contains(query, true) || it.countryName.contains(query, true)) }
        .let { list -> if (byPing) list.sortedBy { state.latencies[it.id]?.takeIf { latency -> latency >= 0 } ?: Long.MAX_VALUE } else list }

    Column(Modifier.widthIn(max = 760.dp).fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // On a sub-page the top bar shows only the back button.
            if (page.isNotEmpty()) IconButton(back, content = backIcon)
            else {
                Image(painterResource(R.drawable.kvn_logo), "КВН", Modifier.padding(start = 12.dp).height(28.dp))
                Spacer(Modifier.weight(1f))
                TextButton({ pages.add("menu") }, content = subscriptionLabel)
                IconButton({ settings = true }, content = settingsIcon)
            }
        }
        when (page) {
            "" -> {
                AppBanners(model)
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        // ERROR counts as off, so the button offers to connect again. CONNECTING
                        // and RECONNECTING show "Отключить", which lets a pending attempt be
                        // cancelled.
                        val off = connection.state in setOf(ConnectionState.OFF, ConnectionState.ERROR)
                        Column(Modifier.fillMaxWidth().background(Color(0xFF1C1C1E), RoundedCornerShape(18.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The service's stage text; only the off state has none.
                            Text(connection.message.ifBlank { "Не подключено" }, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                            if (connected && connection.connectedAt > 0) {
                                // For example, 3,725,000 ms becomes 3725 s and prints as
                                // "1:02:05". coerceAtLeast(0) keeps the timer at zero while now
                                // still lags behind connectedAt.
                                val seconds = ((now.longValue - connection.connectedAt) / 1000).coerceAtLeast(0)
                                Text("%d:%02d:%02d".format(Locale.ROOT, seconds / 3600, seconds / 60 % 60, seconds % 60), fontSize = 28.sp, fontFamily = FontFamily.Monospace)
                                Text("↓ ${formatSpeed(rates.download)}   ↑ ${formatSpeed(rates.upload)}", color = Secondary, fontSize = 13.sp)
                            }
                            // Each address line shows only once that address is known.
                            if (addresses.physicalIp.isNotBlank()) Text("IP без VPN: ${addresses.physicalIp}", color = Secondary, fontSize = 13.sp)
                            if (addresses.externalIp.isNotBlank()) Text("IP через VPN: ${addresses.externalIp}", color = Secondary, fontSize = 13.sp)
                            Button({ if (off) connect() else model.disconnect() }, Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = if (off) ActionBlue else Color(0xFF2C2C2E), contentColor = Color.White)) {
                                Text(if (off) "Подключить" else "Отключить", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    if (expiring && !reminderHidden) item {
                        Row(Modifier.fillMaxWidth().background(Color(0xFF1C1C1E), RoundedCornerShape(14.dp)).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            SubscriptionDays(state, Modifier.weight(1f))
                            // "tariffs" is not a fixed page name, so it falls through to the
                            // CabinetWeb branch.
                            TextButton({ pages.add("tariffs") }, content = extendLabel)
                            IconButton({ reminderHidden = true }, content = dismissHintIcon)
                        }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            FilterChip(favoritesOnly, { favoritesOnly = !favoritesOnly }, favoritesLabel, leadingIcon = starIcon)
                            FilterChip(byPing, { byPing = !byPing }, pingLabel)
                            Spacer(Modifier.weight(1f))
                            // The spinner shows while the model's pinging flag is set. The button
                            // that calls model.ping stays enabled the whole time.
                            if (state.pinging) CircularProgressIndicator(Modifier.size(16.dp).semantics(properties = PingDescription), strokeWidth = 2.dp)
                            TextButton({ model.ping() }, content = checkAllLabel)
                        }
                    }
                    item {
                        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Поиск") }, shape = RoundedCornerShape(12.dp),
                            trailingIcon = if (query.isEmpty()) null else { { IconButton({ query = "" }, content = clearSearchIcon) } })
                    }
                    item {
                        // The 40 dp start padding equals a server row's 10 dp padding plus its 30
                        // dp flag slot, so "Автовыбор" lines up with the server names.
                        Row(Modifier.fillMaxWidth().background(if (state.selected == "auto") ActionBlue.copy(alpha = 0.13f) else Color.Transparent, RoundedCornerShape(14.dp)).clickable { model.select("auto") }.padding(start = 40.dp, end = 10.dp).heightIn(min = 54.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Автовыбор", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            if (state.selected == "auto") Icon(Icons.Outlined.CheckCircle, "Выбран", Modifier.size(18.dp), tint = LinkBlue)
                        }
                    }
                    // Keying rows by server id keeps each row's composition attached to its server
                    // when filtering or sorting reorders the list. NullContentType gives every row
                    // the same content type.
                    items(shown.size, ItemKeyAt({ (it as Server).id }, shown), ItemContentTypeAt(NullContentType, shown), ServerItemContent(shown, connection, state, haptic, model, menuServer))
                }
            }
            "menu" -> ProfileMenu(state, { pages.add(it) }, model::logout)
            "updates" -> UpdatesScreen()
            else -> CabinetWeb(model, page, open, cache) { pages[pages.lastIndex] = it }
        }
    }
    (menuServer.value ?: serverMenu)?.let { server ->
        val close = { menuServer.value = null; model.closeServerMenu() }
        // Either source opens the dialog, and close clears both. Closing by tapping outside does
        // the same as the button.
        AlertDialog(close, { TextButton(close, content = closeLabel) }, title = { Text(server.displayName) }, text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selecting closes the dialog.
                TextButton({ SelectServerAction(model, server)(); close() }) { Text("Выбрать") }
                // Toggling the favorite keeps the dialog open, so the star updates in place.
                IconButton(FavoriteToggleAction(model, server)) { FavoriteIcon(state, server)() }
                // Pinging closes the dialog.
                TextButton({ model.ping(server); close() }) { Text("Проверить пинг") }
            }
        })
    }
    // Composed on every home page, over whatever page is shown.
    UpdatePrompt()
    // The report is built in Home's coroutine scope. Assigning the result opens the dialog below,
    // and leaving Home cancels a report still being built.
    if (settings) RoutingSheet(model, report = { scope.launch { report = NativeAppDiagnosticsReport(context) } }, close = { settings = false })
    report?.let { text ->
        AlertDialog({ report = null }, { TextButton({ clipboard.setText(AnnotatedString(text)); model.message("Отчёт скопирован.") }, content = copyLabel) },
            dismissButton = { TextButton({ report = null }, content = closeLabel) }, title = diagnosticsTitle, text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Copying does not close the dialog. It only posts a message, which NativeApp
                    // shows as a snackbar.
                    copyHint()
                    Text(text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            })
    }
}

// A measured latency in ms; a dash when none is known, and words for a failed check (-1) or one
// not made (-2).
@Composable
fun PingPill(latency: Long?, modifier: Modifier = Modifier) {
    // The -1 check comes before latency < 0, so only -1 reads as no answer. -2 and every other
    // negative value read as not checked. For example, -1 gives "нет ответа", -5 gives "не
    // проверен" and 37 gives "37 мс".
    Text(
        when { latency == null -> "—"; latency == -1L -> "нет ответа"; latency < 0 -> "не проверен"; else -> "$latency мс" },
        modifier.background(Color(0xFF2C2C2E), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (latency == -1L) Color(0xFFFF6961) else Secondary,
        fontSize = 12.sp
    )
}

// The server as screen readers hear it: name, then whether it is selected and a favorite.
fun AppState.describe(server: Server): String =
    listOfNotNull(server.displayName, "выбран".takeIf { selected == server.id }, "в избранном".takeIf { server.id in favorites }).joinToString(", ")
