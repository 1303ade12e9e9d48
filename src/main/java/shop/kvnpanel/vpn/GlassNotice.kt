/*
 * Renders one Material 3 snackbar message as a translucent, rounded dark card with a faint
 * gradient border and inner sheen. It reads everything from the given SnackbarData: the message
 * text, the optional action label and the performAction callback. The message text also picks the
 * icon, which is a success check when any fixed keyword matches and an info mark otherwise.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GlassNotice(data: SnackbarData) {
    // Messages containing one of these words are shown with the success icon
    val isDone = listOf("завершена", "сохранены", "скопирован", "применён").any {
        // Substring match, so a keyword inside a longer message or with different letter case
        // still counts as success.
        data.visuals.message.contains(it, ignoreCase = true)
    }
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
        shape = RoundedCornerShape(18.dp), color = Color(0xB81C1C1E), contentColor = Color(0xFFF5F5F7),
        tonalElevation = 0.dp, shadowElevation = 6.dp,
        border = BorderStroke(1.dp, Brush.linearGradient(listOf(Color.White.copy(.24f), Color.White.copy(.05f))))
    ) {
        // This gradient is drawn over the Surface color, lightening the top-left corner.
        Row(Modifier.background(Brush.linearGradient(listOf(Color.White.copy(.055f), Color.Transparent)))
            .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The null content description marks the icon as decorative, so only the text is
            // announced.
            Icon(if (isDone) Icons.Outlined.CheckCircle else Icons.Outlined.Info, null, Modifier.size(20.dp),
                tint = Color(if (isDone) 0xFF5BDA82 else 0xFF70B5FF))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the leftover width, keeping any action button at the row's
            // end.
            Text(data.visuals.message, Modifier.weight(1f), fontSize = 14.sp, lineHeight = 20.sp)
            // The button appears only when an action label exists, and tapping it resolves the
            // snackbar as action performed.
            data.visuals.actionLabel?.let { TextButton({ data.performAction() }) { Text(it) } }
        }
    }
}
