/*
 * Shows a full-screen settings dialog that swaps between a main menu and the "apps", "sites" and
 * "protection" subpages through a single string state. Routing rules are loaded once from
 * model.store into a saved snapshot. Each subpage edits its own draft copy of them, and the Save
 * button hands the drafts to saveRoutingSettings. Entering a subpage from the main menu reseeds
 * its drafts from the snapshot, so unsaved edits are dropped. The failover switch writes to the
 * store at once, the installed-app list is loaded lazily on the IO dispatcher, and the protection
 * page sends the user to the Android VPN settings. Small private composables below draw the
 * headings, mode chips, menu rows and app rows.
 */
package shop.kvnpanel.vpn

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shop.kvnpanel.vpn.data.RoutingRules
import shop.kvnpanel.vpn.vpn.VpnRuntime

// Полноэкранный диалог настроек: главная страница и подстраницы "apps", "sites", "protection".
@Composable
fun RoutingSheet(
    model: AppModel,
    initialPage: String = "main",
    report: () -> Unit,
    close: () -> Unit
) {
    // Context from the composition, used to load installed apps, to read picked files and to start
    // the system settings activity.
    val ctx = LocalContext.current
    // Coroutines launched here, for saving and file loading, are tied to this composition and are
    // cancelled when RoutingSheet leaves it.
    val scope = rememberCoroutineScope()
    // Expected values are "main", "apps", "sites" and "protection". Any other string shows the
    // "Настройки" title with an empty body, because the list's when has no else branch.
    val page = remember { mutableStateOf(initialPage) }

    // Last committed rules, read by the main-page subtitles and used to reseed the drafts. Apart
    // from this initial load, the only shown code that receives this state is saveRoutingSettings.
    val saved = remember { mutableStateOf(RoutingRules.load(model.store)) }
    // A missing key defaults to "true", so failover starts enabled. Any stored value other than
    // exactly "true" reads as off.
    val failoverEnabled = remember { mutableStateOf(model.store.setting("failover", "true") == "true") }
    // Lifecycle-aware collection of the runtime's protection status. Its known and lockdown flags
    // drive the Kill Switch subtitle, the warnings and the protection card.
    val protection = VpnRuntime.protection.collectAsStateWithLifecycle()

    // App-screen state
    val mode = remember { mutableStateOf(saved.value.appMode) }
    // Draft app mode and selection. They change only the UI until Save passes them on.
    val selected = remember { mutableStateOf(saved.value.apps) }

    // Site-screen state
    val siteMode = remember { mutableStateOf(saved.value.siteMode) }
    val sitesText = remember { mutableStateOf(saved.value.sites.joinToString("\n")) }
    // Draft of the ready-made service list switch shown on the sites page.
    val service = remember { mutableStateOf(saved.value.useService) }

    // Список приложений грузится лениво и кэшируется
    val apps = remember { mutableStateOf(emptyList<InstalledApp>()) }
    // Set only after a completed load, so the list is fetched at most once per dialog. A cancelled
    // load leaves it false, and the load is tried again.
    val loadedOnce = remember { mutableStateOf(false) }
    // True while apps load. It shows the spinner and disables Save.
    val progress = remember { mutableStateOf(false) }
    // Drives the Save button's label and enabled state. It is passed to saveRoutingSettings.
    val saving = remember { mutableStateOf(false) }
    // Search text for the app list. It is remembered at sheet level, so it persists when the user
    // leaves and reopens the apps page.
    val query = remember { mutableStateOf("") }
    // Message shown above the Save button. It is passed to saveRoutingSettings and to the file
    // loader.
    val error = remember { mutableStateOf("") }
    // Host for the Scaffold's snackbar, also handed to saveRoutingSettings.
    val snack = remember { SnackbarHostState() }

    // Keyed on the page only, so the protection status is refreshed each time the protection page
    // is entered, not on every recomposition.
    LaunchedEffect(page.value) {
        if (page.value == "protection") model.refreshProtection()
    }

    // Re-runs when either the page or the mode changes. For example, opening apps in mode "all"
    // loads nothing, but picking "include" relaunches the effect and starts the load.
    LaunchedEffect(page.value, mode.value) {
        // Skips the load off the apps page, in mode "all", or once a load has already completed.
        if (page.value != "apps" || mode.value == "all" || loadedOnce.value) return@LaunchedEffect
        // Set before the suspension point, so the spinner and the disabled Save appear at once.
        progress.value = true
        // If the effect is cancelled by a key change during the load, withContext throws. The
        // finally block still clears progress, while loadedOnce stays false.
        try {
            // The package scan runs on the IO dispatcher, off the main thread, and its result
            // replaces the list in one assignment.
            apps.value = withContext(Dispatchers.IO) { loadInstalledApps(ctx) }
            loadedOnce.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on after
            // the effect ends.
            progress.value = false
        }
    }

    // System content picker. The uri is null when the user backs out, and then nothing runs. The
    // loader is given only the site drafts and the error state, never saved, so nothing is
    // committed before Save.
    val pickList = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadRoutingFile(ctx, uri, sitesText, siteMode, error) }
    }

    // With usePlatformDefaultWidth false, the dialog can fill the screen width. The same
    // NavigateBack value serves system dismissal and the top-bar arrow, so both take one path.
    Dialog(
        onDismissRequest = NavigateBack(close, error, page),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Black container. The bottom bar exists only on the two pages that hold editable drafts.
        Scaffold(
            containerColor = Color.Black,
            snackbarHost = { SnackbarHost(snack) },
            bottomBar = {
                if (page.value == "apps" || page.value == "sites") {
                    // navigationBarsPadding keeps the Save button above the system navigation bar.
                    Column(
                        Modifier
                            .navigationBarsPadding()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A whitespace-only message counts as blank and shows nothing.
                        if (error.value.isNotBlank()) {
                            Text(
                                error.value,
                                color = Color(0xFFFFD277),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                modifier = Modifier.padding(bottom = 10.dp)
                            )
                        }
                        // Disabled while saving or while the app list loads. It gets the scope and
                        // the current page along with every draft, so one call covers whichever
                        // subpage is open.
                        Button(
                            onClick = {
                                scope.launch {
                                    // Runs inside scope.launch, so the suspending save does not
                                    // block the click handler.
                                    saveRoutingSettings(
                                        model, scope, saving, page, mode, selected, saved, sitesText,
                                        siteMode, service, error, snack
                                    )
                                }
                            },
                            enabled = !saving.value && !progress.value,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2C2C2E),
                                contentColor = Color(0xFFF5F5F7)
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                        ) {
                            // The label follows saving, so the user sees progress until the flag
                            // is cleared again.
                            Text(
                                if (saving.value) "Сохраняем…" else "Сохранить",
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            },
            topBar = {
                Row(
                    Modifier
                        .statusBarsPadding()
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The same back handler as the dialog's dismissal.
                    IconButton(onClick = NavigateBack(close, error, page)) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = null)
                    }
                    // The title follows the page, and any unknown value falls back to "Настройки".
                    Text(
                        when (page.value) {
                            "apps" -> "Приложения"
                            "sites" -> "Сайты и IP"
                            "protection" -> "Kill Switch"
                            else -> "Настройки"
                        },
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        ) { padding ->
            LazyColumn(
                Modifier
                    .padding(padding)
                    .widthIn(max = 760.dp)
                    .fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each branch adds only that page's items. There is no else branch, so an unknown
                // page yields an empty list.
                when (page.value) {
                    "main" -> {
                        item {
                            SettingsHeading("VPN")
                        }
                        item {
                            // A transparent surface matches the SettingsEntry rows visually, but
                            // it has no onClick, so only the Switch toggles failover.
                            Surface(shape = RoundedCornerShape(14.dp), color = Color.Transparent) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Outlined.Sync,
                                        contentDescription = null,
                                        tint = SettingMuted,
                                        modifier = Modifier.size(22.dp)
                                    )
                                    Spacer(Modifier.width(14.dp))
                                    Column(Modifier.weight(1f).padding(end = 8.dp)) {
                                        Text("Сменить сервер при обрыве", fontSize = 15.sp, lineHeight = 20.sp)
                                        Text(
                                            "Если этот сервер недоступен.",
                                            color = SettingMuted,
                                            fontSize = 12.sp,
                                            lineHeight = 16.sp
                                        )
                                    }
                                    // Written to the store on every toggle as "true" or "false",
                                    // the strings the read at the top compares against. This
                                    // setting bypasses Save.
                                    Switch(
                                        checked = failoverEnabled.value,
                                        onCheckedChange = {
                                            failoverEnabled.value = it
                                            model.store.setSetting("failover", it.toString())
                                        }
                                    )
                                }
                            }
                        }
                        // "Включена в Android" needs both known and lockdown. An unknown status
                        // shows the generic subtitle.
                        item {
                            SettingsEntry(
                                icon = Icons.Outlined.Shield,
                                title = "Kill Switch",
                                subtitle = if (protection.value.known && protection.value.lockdown) "Включена в Android" else "Блокировка интернета без VPN",
                                click = { page.value = "protection" }
                            )
                        }
                        item {
                            SettingsHeading("Маршрутизация")
                        }
                        item {
                            // Built from the saved snapshot, not the draft. For example, "exclude"
                            // with 3 apps shows "Без VPN: 3", and any mode other than include or
                            // exclude shows "Все приложения".
                            val appsTitle = when (saved.value.appMode) {
                                "include" -> "Через VPN: ${saved.value.apps.size}"
                                "exclude" -> "Без VPN: ${saved.value.apps.size}"
                                else -> "Все приложения"
                            }
                            // Clicking reseeds the mode and selection from saved before
                            // navigating, so edits left unsaved on a previous visit are discarded.
                            SettingsEntry(
                                icon = Icons.Outlined.Apps,
                                title = "Приложения",
                                subtitle = appsTitle,
                                click = {
                                    mode.value = saved.value.appMode
                                    selected.value = saved.value.apps
                                    page.value = "apps"
                                }
                            )
                        }
                        item {
                            // For example, siteMode "include" with 2 saved sites shows "Свои
                            // адреса: 2", while "all" shows the ready-list text.
                            SettingsEntry(
                                icon = Icons.Outlined.Language,
                                title = "Сайты и IP",
                                subtitle = if (saved.value.siteMode == "all") "Готовый список и свои адреса" else "Свои адреса: ${saved.value.sites.size}",
                                click = {
                                    siteMode.value = saved.value.siteMode
                                    sitesText.value = saved.value.sites.joinToString("\n")
                                    service.value = saved.value.useService
                                    page.value = "sites"
                                }
                            )
                        }
                        item {
                            SettingsHeading("Поддержка")
                        }
                        item {
                            // Delegates entirely to the caller's report callback and leaves this
                            // page unchanged.
                            SettingsEntry(
                                icon = Icons.Outlined.HelpOutline,
                                title = "Отчёт для поддержки",
                                subtitle = "Если возникли проблемы с подключением",
                                click = { report() }
                            )
                        }
                    }

                    "apps" -> {
                        item {
                            // Changing the mode here also relaunches the app-loading effect, which
                            // is keyed on mode.
                            RoutingMode(mode.value) { mode.value = it }
                        }
                        item {
                            Text(
                                when (mode.value) {
                                    "include" -> "Через VPN пойдут только выбранные приложения."
                                    "exclude" -> "Выбранные приложения будут работать без VPN."
                                    else -> "Все приложения используют VPN."
                                },
                                color = SettingMuted,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                        // Checks only lockdown, not known, and is hidden in mode "all".
                        if (protection.value.lockdown && mode.value != "all") {
                            item {
                                Surface(
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color(0xFF35240E)
                                ) {
                                    Row(
                                        Modifier.padding(12.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Icon(
                                            Icons.Outlined.VerifiedUser,
                                            contentDescription = null,
                                            tint = Color(0xFFFFCF8A),
                                            modifier = Modifier.size(18.dp)
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        Text(
                                            "Kill Switch активен. Выбранные сайты, IP-адреса и приложения пойдут через VPN; остальной интернет заблокирован.",
                                            color = Color(0xFFFFCF8A),
                                            fontSize = 13.sp,
                                            lineHeight = 18.sp
                                        )
                                    }
                                }
                            }
                        }
                        // In mode "all" the search and list are hidden, but selected is kept, so
                        // switching back shows the earlier ticks.
                        if (mode.value != "all") {
                            item {
                                OutlinedTextField(
                                    value = query.value,
                                    onValueChange = { query.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true,
                                    placeholder = { Text("Найти приложение") },
                                    shape = RoundedCornerShape(12.dp)
                                )
                            }
                            // The spinner sits above the list, which stays empty until the load
                            // completes.
                            if (progress.value) {
                                item {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(24.dp),
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        CircularProgressIndicator()
                                    }
                                }
                            }
                            // A case-insensitive substring match on the label. An empty query
                            // keeps every app, and "cam" matches "Camera".
                            val list = apps.value.filter { it.label.contains(query.value, true) }
                            // Keyed by id. LazyColumn rejects duplicate keys, so each id in the
                            // list must be unique.
                            items(list, key = { it.id }) { item ->
                                val checked = item.id in selected.value
                                // The checked state comes from membership of the id in the draft,
                                // and toggle receives the desired new state.
                                SelectRow(
                                    icon = item.icon,
                                    title = item.label,
                                    text = item.id,
                                    selected = checked,
                                    toggle = {
                                        selected.value = if (it) {
                                            // Assigns a new collection instead of mutating, so the
                                            // state sees a change and recomposes.
                                            selected.value + item.id
                                        } else {
                                            // Removing an id that is absent yields an equal
                                            // collection, so nothing visible changes.
                                            selected.value - item.id
                                        }
                                    }
                                )
                            }
                        }
                    }

                    "sites" -> {
                        item {
                            // A panel for the ready-made list, shown in every site mode.
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = SettingPanel
                            ) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            "Роскомсписок",
                                            fontSize = 15.sp,
                                            lineHeight = 20.sp
                                        )
                                        // The subtitle reads saved, not the draft switch. With
                                        // profile null, 1200 VPN entries and 300 direct entries,
                                        // it shows "Загружено: 1500 адресов".
                                        Text(
                                            if (saved.value.profile != null) "Российские сайты — напрямую" else "Загружено: ${saved.value.serviceVpn.size + saved.value.serviceDirect.size} адресов",
                                            color = SettingMuted,
                                            fontSize = 12.sp,
                                            lineHeight = 16.sp
                                        )
                                    }
                                    // Edits only the draft. The choice takes effect through Save.
                                    Switch(checked = service.value, onCheckedChange = { service.value = it })
                                }
                            }
                        }
                        item {
                            SettingsHeading("Свои адреса")
                        }
                        item {
                            // Site mode uses the same chip keys as the app mode: "all", "include"
                            // and "exclude".
                            RoutingMode(siteMode.value) { siteMode.value = it }
                        }
                        item {
                            Text(
                                when (siteMode.value) {
                                    "include" -> "Только эти адреса — через VPN. Остальные — напрямую."
                                    "exclude" -> "Эти адреса — без VPN. Остальные — через VPN."
                                    else -> "Без дополнительных правил."
                                },
                                color = SettingMuted,
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                        // In mode "all" the editor and hint are hidden, but sitesText keeps its
                        // content.
                        if (siteMode.value != "all") {
                            item {
                                // Shows four to seven lines, and longer text scrolls inside the
                                // field.
                                OutlinedTextField(
                                    value = sitesText.value,
                                    onValueChange = { sitesText.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    maxLines = 7,
                                    minLines = 4,
                                    label = { Text("Список, по одному на строку") },
                                    placeholder = { Text("example.com\n8.8.8.8/32") },
                                    shape = RoundedCornerShape(12.dp)
                                )
                            }
                            item {
                                Text(
                                    "Сразу приводим домен к корневому виду: example.com, 8.8.8.8/32, com",
                                    color = SettingMuted,
                                    fontSize = 12.sp,
                                    lineHeight = 18.sp
                                )
                            }
                        }
                        item {
                            TextButton(onClick = { pickList.launch("text/*") }) {
                                Icon(
                                    Icons.Outlined.UploadFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Открыть список из текстового файла")
                            }
                        }
                    }

                    "protection" -> {
                        item {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = SettingPanel
                            ) {
                                Column(
                                    Modifier.padding(18.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The icon and its green or muted tint both follow lockdown.
                                    Icon(
                                        if (protection.value.lockdown) Icons.Outlined.VerifiedUser else Icons.Outlined.Shield,
                                        contentDescription = null,
                                        tint = if (protection.value.lockdown) Color(0xFF5BDA82) else SettingMuted,
                                        modifier = Modifier.size(28.dp)
                                    )
                                    Text(
                                        if (protection.value.lockdown) "Kill Switch включён" else "Настройте Kill Switch",
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                    Text(
                                        "Если VPN пропадёт, интернет остановится до восстановления.",
                                        color = SettingMuted,
                                        fontSize = 14.sp,
                                        lineHeight = 20.sp
                                    )
                                }
                            }
                        }
                        item {
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = SettingPanel
                            ) {
                                Text(
                                    "Android откроет системное окно. Включите переключатель рядом с Kill Switch, затем нажмите «Готово» или «Назад».",
                                    color = SettingMuted,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                    modifier = Modifier.padding(16.dp)
                                )
                            }
                        }
                        item {
                            // Opens the system VPN settings by action string. runCatching catches
                            // any launch failure, such as no activity handling it, and shows a
                            // message instead. Coming back does not change page, so the page-keyed
                            // refresh does not rerun on return.
                            Button(
                                onClick = {
                                    val intent = Intent("android.settings.VPN_SETTINGS")
                                    runCatching { ctx.startActivity(intent) }.onFailure {
                                        model.message("Откройте VPN в настройках телефона.")
                                    }
                                },
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF2C2C2E),
                                    contentColor = Color.White
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                            ) {
                                Icon(Icons.Outlined.Settings, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Открыть настройки Android")
                            }
                        }
                        // The same warning as on the apps page, shown here regardless of any
                        // routing mode.
                        if (protection.value.lockdown) item {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = Color(0xFF35240E)
                            ) {
                                Row(
                                    Modifier.padding(14.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Icon(
                                        Icons.Outlined.VerifiedUser,
                                        contentDescription = null,
                                        tint = Color(0xFFFFCF8A),
                                        modifier = Modifier.size(18.dp)
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Text(
                                        "Kill Switch активен. Выбранные сайты, IP-адреса и приложения пойдут через VPN; остальной интернет заблокирован.",
                                        color = Color(0xFFFFCF8A),
                                        fontSize = 13.sp,
                                        lineHeight = 18.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Panel background shared by the sites and protection cards.
 */
private val SettingPanel = Color(0xFF1C1C1E)
/**
 * Muted grey for secondary text and icons. It is internal, so it is visible outside this file
 * within the module.
 */
internal val SettingMuted = Color(0xFFA1A1A6)

// ── Settings UI ──────────────────────────────────────────────────

@Composable
internal fun SettingsHeading(text: String) {
    // Small muted section label with extra top padding to separate groups.
    Text(
        text,
        color = SettingMuted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp)
    )
}

/**
 * Three chips keyed "all", "include" and "exclude". The current value must match a key exactly,
 * and any other value highlights no chip. change receives the key, not the label.
 */
@Composable
private fun RoutingMode(value: String, change: (String) -> Unit) {
    // horizontalScroll lets the chips scroll sideways when they are wider than the screen.
    Row(
        Modifier
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Pairs map each stored key to its displayed label.
        listOf("all" to "Все", "include" to "Через VPN", "exclude" to "Без VPN").forEach { item ->
            FilterChip(
                selected = value == item.first,
                onClick = { change(item.first) },
                label = { Text(item.second, fontSize = 13.sp, lineHeight = 18.sp) }
            )
        }
    }
}

/**
 * A menu row with icon, title, subtitle and chevron. The Surface's onClick makes the whole row the
 * tap target.
 */
@Composable
private fun SettingsEntry(
    icon: ImageVector,
    title: String,
    subtitle: String,
    click: () -> Unit
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        onClick = click,
        color = Color.Transparent
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = SettingMuted,
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) takes the spare width, pushing the chevron to the row's end.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, lineHeight = 20.sp)
                Text(subtitle, color = SettingMuted, fontSize = 12.sp, lineHeight = 16.sp)
            }
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = SettingMuted,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

// One app of the list: icon, label and package, with a checkbox; the whole row toggles it.
@Composable
private fun SelectRow(icon: ImageBitmap, title: String, text: String, selected: Boolean, toggle: (Boolean) -> Unit) {
    // A row tap passes the inverse of the current state, so toggle always gets the requested new
    // value.
    Row(Modifier.fillMaxWidth().clickable { toggle(!selected) }.heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(icon, null, Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, lineHeight = 20.sp)
            Text(text, color = SettingMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
        // The Checkbox passes its new checked value to the same toggle, so both input paths agree.
        Checkbox(selected, toggle)
    }
}

/**
 * One step back. It clears the error and then leaves the subpage, or closes the dialog from the
 * main page.
 */
internal fun back(close: () -> Unit, error: MutableState<String>, page: MutableState<String>) {
    // Cleared first, so a stale message is not shown on the next visit to a subpage.
    error.value = ""
    // From "main" it closes the dialog. From any other page it returns to "main" and leaves the
    // drafts unsaved.
    if (page.value == "main") close() else page.value = "main"
}
