/*
 * Renders the update and notice banners, a detail sheet for one notice, and a full updates screen,
 * all driven by observed state flows. AppBanners reads the model's notice list plus the update
 * state and prompt flag from AppUpdates, and sends taps back to model.dismissNotice or
 * AppUpdates.showPrompt. UpdatesScreen reads the same update state and, on a button tap, either
 * reopens the prompt or starts a check in a coroutine. Both use GlassCard for card styling, and
 * the phase string decides which text, progress bar or button appears.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject
import shop.kvnpanel.vpn.data.AppUpdates

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBanners(model: AppModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every emission
    // recomposes this function.
    val notices by model.notices.collectAsStateWithLifecycle()
    val updateState by AppUpdates.state.collectAsStateWithLifecycle()
    val prompt by AppUpdates.prompt.collectAsStateWithLifecycle()
    // Holds the notice open in the bottom sheet; null means the sheet is closed, and the value
    // survives recomposition but not leaving composition.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    Column(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The banner shows only when a release is known, the phase is downloading or ready, and
        // the prompt flag is false, so it hides while the prompt is open; phase "available" shows
        // no banner here.
        if (updateState.release != null && updateState.phase in setOf("downloading", "ready") && !prompt) {
            GlassCard {
                Text("КВН ${updateState.release!!.version}", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(when (updateState.phase) {
                    "ready" -> "Обновление скачано"
                    "downloading" -> "Скачиваем: ${updateState.progress}%"
                    else -> "Доступно обновление"
                }, color = Secondary, fontSize = 13.sp)
                // Progress is a whole percent turned into the 0..1 fraction the indicator expects,
                // so 45 becomes 0.45.
                if (updateState.phase == "downloading") LinearProgressIndicator(progress = { updateState.progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                // Both labels lead to the same call; only the wording changes with the phase.
                TextButton({ AppUpdates.showPrompt() }) { Text(if (updateState.phase == "ready") "Установить" else "Открыть") }
                // A non-blank status message from the update state appears in amber under the
                // card.
                if (updateState.message.isNotBlank()) Text(updateState.message, color = Color(0xFFFFD277), fontSize = 13.sp)
            }
        }
        // Only the head of the notice list is shown; the next one appears once the list emitted by
        // model.notices no longer starts with this notice.
        notices.firstOrNull()?.let { notice ->
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // optString yields an empty string for a missing key, so a notice without a
                    // title renders blank rather than throwing.
                    Text(notice.optString("title"), modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    IconButton({ model.dismissNotice(notice) }, Modifier.size(48.dp)) { Icon(Icons.Filled.Close, "Dismiss") }
                }
                Text(notice.optString("body"), color = Color(0xFFCECED3), fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Storing the notice in selected is what opens the sheet below.
                TextButton({ selected = notice }, contentPadding = PaddingValues(top = 4.dp)) { Text("Read more") }
            }
        }
    }
    // The sheet sits outside the width-limited column; its dismiss request clears selected, which
    // removes it on the next recomposition.
    selected?.let { notice ->
        ModalBottomSheet({ selected = null }, sheetMaxWidth = 640.dp, containerColor = Color(0xFF1C1C1E)) {
            Column(Modifier.verticalScroll(rememberScrollState()).navigationBarsPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(notice.optString("title"), fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp)
                Text(notice.optString("body"), fontSize = 16.sp, lineHeight = 24.sp)
                // Dismissing here both reports the notice to the model and closes the sheet in one
                // tap.
                TextButton({ model.dismissNotice(notice); selected = null }) { Text("Dismiss") }
            }
        }
    }
}

/**
 * Full-width surface with 18dp corners, a translucent dark fill and a thin white border at 12%
 * alpha; callers get a padded ColumnScope for their content.
 */
@Composable
private fun GlassCard(content: @Composable ColumnScope.() -> Unit) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color(0xC41C1C1E), border = BorderStroke(1.dp, Color.White.copy(.12f))) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), content = content)
}

@Composable
fun UpdatesScreen(preview: Boolean = false) {
    val updateState by AppUpdates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, taking any running check with
    // it.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Text("Обновления", fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
            Text("Версия ${BuildConfig.VERSION_NAME}", color = Secondary, fontSize = 14.sp)
            GlassCard {
                // Any phase not listed, including an initial empty one, falls back to the plain
                // "check for updates" heading.
                Text(when (updateState.phase) {
                    "checking" -> "Проверяем…"
                    "current" -> "У вас последняя версия"
                    "available" -> "Есть новая версия: ${updateState.release?.version}"
                    "downloading" -> "Скачиваем версию ${updateState.release?.version}"
                    "ready" -> "Можно установить версию ${updateState.release?.version}"
                    "unavailable" -> "Обновлений пока нет"
                    "error" -> "Не удалось проверить обновления"
                    else -> "Проверить обновления"
                }, Modifier.padding(top = 8.dp, bottom = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
                // While downloading, the progress bar and percent replace the button, so no second
                // action can start mid-download.
                if (updateState.phase == "downloading") {
                    LinearProgressIndicator({ updateState.progress / 100f }, Modifier.fillMaxWidth())
                    Text("${updateState.progress}%", Modifier.padding(top = 8.dp, bottom = 12.dp), color = Secondary, fontSize = 13.sp)
                } else Button(onClick = {
                    if (preview) return@Button
                    scope.launch { if (updateState.release != null) AppUpdates.showPrompt() else AppUpdates.check(context) }
                }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = updateState.phase != "checking", shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(Color(0xFF2C2C2E), Color.White)) {
                    // Phases other than ready and available, such as current or error, label the
                    // button as a new check.
                    Text(when (updateState.phase) { "ready" -> "Установить"; "available" -> "Скачать"; else -> "Проверить" })
                }
                Spacer(Modifier.height(8.dp))
            }
            // The same status message shown in the banner also appears here below the card.
            if (updateState.message.isNotBlank()) Text(updateState.message, color = Color(0xFFFFD277), fontSize = 14.sp)
        }
    }
}
