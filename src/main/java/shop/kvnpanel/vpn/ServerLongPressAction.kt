package shop.kvnpanel.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import shop.kvnpanel.vpn.data.Server

// Long press on a server: haptic feedback, then opens the menu for that server.
class ServerLongPressAction(private val haptic: HapticFeedback, val server: Server, private val menuServer: MutableState<Server?>) : () -> Unit {
    override operator fun invoke() {
        // Haptic feedback fires before the menu state changes.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Setting menuServer makes this server the one the menu is shown for.
        menuServer.value = server
    }
}
