/*
 * Builds the lazy-list item lambda that draws one server row followed by a divider. The Int it
 * receives is an index into items, so it must stay below items.size or items[index] throws. Each
 * row reads connection and state to choose its latency, background tint and badges. Taps go to
 * model.selectServer, long presses go through ServerLongPressAction with haptic and menuServer,
 * and the trailing button calls model.openServerMenu.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import shop.kvnpanel.vpn.data.Server
import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState

// Row content for one server in the home screen's server list.
internal fun ServerItemContent(
    items: List<Server>,
    connection: Connection,
    state: AppState,
    haptic: HapticFeedback,
    model: AppModel,
    menuServer: MutableState<Server?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val server = items[index]
    // The live connection's latency wins over the last measured ping for the connected server.
    val latency = if (connection.state == ConnectionState.CONNECTED && connection.serverId == server.id) connection.latency else state.latencies[server.id]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (state.selected == server.id) ActionBlue.copy(alpha = 0.13f) else Color.Transparent, RoundedCornerShape(14.dp))
            .combinedClickable(
                onLongClickLabel = "Действия с сервером",
                onLongClick = ServerLongPressAction(haptic, server, menuServer),
                onClick = { model.selectServer(server) }
            )
            .padding(horizontal = 10.dp)
            .heightIn(min = 54.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 30dp slot keeps every server name starting at the same x position, whether a
        // flag or the fallback icon is drawn.
        Box(
            Modifier.width(30.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // A blank flag string falls back to a globe icon with no content description, so
            // screen readers skip it as decoration.
            if (server.countryFlag.isNotBlank()) Text(server.countryFlag, fontSize = 20.sp)
            else Icon(
                Icons.Outlined.Public,
                null,
                Modifier.size(22.dp),
                tint = Secondary
            )
        }
        // weight(1f) gives the name all width left over after the fixed slot and trailing items,
        // which keeps those items at the row's end. A long name wraps to at most two lines and
        // then ends in an ellipsis.
        Text(
            server.displayName,
            Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // Uses the same selected check as the row's background tint, so the highlighted row and
        // the check mark always appear together.
        if (state.selected == server.id) Icon(
            Icons.Outlined.CheckCircle,
            "Выбран",
            Modifier.padding(start = 8.dp).size(18.dp),
            tint = LinkBlue
        )
        // While this server's id is in pingingIds, a spinner takes the pill's place. Otherwise
        // PingPill shows the latency chosen above, the connection's value when this server is
        // connected and the stored measurement in every other case.
        if (state.pingingIds.contains(server.id)) CircularProgressIndicator(
            Modifier.padding(horizontal = 12.dp).size(16.dp).semantics(mergeDescendants = false) { contentDescription = "Обновление ping" },
            color = LinkBlue,
            strokeWidth = 2.dp
        )
        else PingPill(latency, Modifier.padding(start = 8.dp))
        // Separate from the row's tap, which calls selectServer, and its long press, which
        // only sets menuServer.
        IconButton(onClick = { model.openServerMenu(server) }) {
            // The description includes state.describe(server), so each row's menu button is
            // announced with its own server rather than one identical label.
            Icon(
                Icons.Outlined.MoreVert,
                "Действия с сервером: ${state.describe(server)}"
            )
        }
    }
    HorizontalDivider(color = Color(0xFF242426))
}
