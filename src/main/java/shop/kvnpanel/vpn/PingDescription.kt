/*
 * A semantics block object that sets a fixed accessibility description saying the ping is being
 * checked.
 */
package shop.kvnpanel.vpn

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

object PingDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Проверяем пинг"
    }
}
