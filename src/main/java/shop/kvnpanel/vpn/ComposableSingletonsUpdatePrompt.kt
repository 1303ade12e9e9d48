package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by the update prompt: the content of the "later"
 * outlined button and the title text.
 */
val updateLaterLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Позже",
        color = Color(0xFFCECED3),
    )
}

/**
 * This has no receiver, unlike updateLaterLabel, whose RowScope receiver matches button content.
 * That lets it fill a plain title slot.
 */
val updateAvailableTitle: @Composable () -> Unit = {
    Text(
        text = "Доступно обновление",
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 28.sp,
    )
}
