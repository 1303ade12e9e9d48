/*
 * Holds fixed composable lambdas for announcement banners: a close icon and two Russian text
 * labels. Each is stored once in an object, so every caller shares the same lambda instance.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAppBanners {
    /**
     * The icon is 18 dp and tinted with Secondary, and its contentDescription gives screen readers
     * the text to announce.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Закрыть объявление",
            modifier = Modifier.size(18.dp),
            tint = Secondary,
        )
    }

    /**
     * The RowScope receiver fits RowScope content slots. The 13 sp size is set only here, while
     * closeLabel keeps the default size.
     */
    internal val readLabel: @Composable RowScope.() -> Unit = {
        Text("Читать", fontSize = 13.sp)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
