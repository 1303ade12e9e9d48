/*
 * Provides shared composable lambdas for login UI. Field labels are plain Text lambdas with no
 * receiver, while button-style content uses a RowScope receiver. Each is defined once in an
 * object, so every use refers to the same instance.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivity {
    /**
     * Lambdas without a receiver fit slots typed as plain composable content, such as text field
     * labels.
     */
    internal val emailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Пароль")
    }

    internal val codeFromEmailLabel: @Composable () -> Unit = {
        Text("Код из письма")
    }

    /**
     * The null contentDescription makes screen readers skip the icon and read only the text. An 8
     * dp Spacer separates the 20 dp icon from the text.
     */
    internal val telegramLoginContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Send,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("Войти через Telegram")
    }

    /**
     * Uses the same 20 dp icon, 8 dp spacer and text layout as telegramLoginContent, with a QR
     * code icon instead.
     */
    internal val codeLoginContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text("Войти по коду")
    }

    internal val termsLabel: @Composable RowScope.() -> Unit = {
        Text("Условия")
    }

    internal val privacyLabel: @Composable RowScope.() -> Unit = {
        Text("Конфиденциальность")
    }

    internal val otherLoginLabel: @Composable RowScope.() -> Unit = {
        Text("Другой способ входа")
    }
}
