/*
 * Keeps two Russian labels, retry and open site, as shared composable lambdas with a RowScope
 * receiver, so they fit row-based content slots.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCabinetWeb {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val openSiteLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть сайт")
    }
}
