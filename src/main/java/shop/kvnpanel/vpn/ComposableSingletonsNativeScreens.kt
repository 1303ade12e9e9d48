/*
 * Holds fixed composable icon and text lambdas for the app's buttons, titles and icon slots, plus
 * the renderer for snackbars. Lambdas with a RowScope receiver fit row-scoped content slots such
 * as a Material 3 Button's content, and the plain ones fit title or icon parameters. The Russian
 * strings are either visible labels or accessibility content descriptions.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button content / icon slots, hoisted to file-level vals so each
// composable lambda is a single reused instance.

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", tint = Secondary)
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, "Настройки", tint = Secondary)
}

internal val copyLabel: @Composable RowScope.() -> Unit = { Text("Скопировать") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

internal val diagnosticsTitle: @Composable () -> Unit = { Text("Диагностика") }

/**
 * Fixed at 14 sp, which overrides the size from the ambient text style while keeping its other
 * attributes.
 */
internal val copyHint: @Composable () -> Unit = {
    Text(
        "Скопируйте отчёт и отправьте его в поддержку. Он поможет разобраться с подключением.",
        fontSize = 14.sp
    )
}

internal val subscriptionLabel: @Composable RowScope.() -> Unit = { Text("Подписка") }
internal val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти") }

internal val favoritesLabel: @Composable () -> Unit = { Text("Избранное", fontSize = 13.sp) }
/**
 * A null content description marks the star as decorative, so accessibility services skip it.
 */
internal val starIcon: @Composable () -> Unit = { Icon(Icons.Outlined.StarOutline, contentDescription = null, modifier = Modifier.size(16.dp)) }
internal val pingLabel: @Composable () -> Unit = { Text("По пингу", fontSize = 13.sp) }
internal val checkAllLabel: @Composable RowScope.() -> Unit = { Text("Проверить все") }
internal val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Очистить поиск", modifier = Modifier.size(18.dp), tint = Secondary) }

internal val extendLabel: @Composable RowScope.() -> Unit = { Text("Продлить") }
/**
 * Uses a literal grey tint instead of Secondary, so it does not follow changes to that shared
 * colour.
 */
internal val dismissHintIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Скрыть напоминание", modifier = Modifier.size(18.dp), tint = Color(0xFF6E6E73)) }

/**
 * Matches the signature of SnackbarHost's snackbar slot, so each shown SnackbarData is drawn by
 * GlassNotice instead of the default Snackbar.
 */
internal val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
    GlassNotice(data)
}
