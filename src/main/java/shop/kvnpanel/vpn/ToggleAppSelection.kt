/*
 * Adds or removes one app's id in a shared selection set, packaged as a callback object.
 */
package shop.kvnpanel.vpn

import androidx.compose.runtime.MutableState

internal class ToggleAppSelection(
        private val app: InstalledApp,
        private val selected: MutableState<Set<String>>
) : () -> Unit {
        override fun invoke() {
                val current = selected.value

                // Set plus and minus build a new set, so the state receives a new value instead of
                // a mutated one.
                selected.value = if (app.id in current) current - app.id else current + app.id
        }
}
