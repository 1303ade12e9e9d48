/*
 * Process-wide flag, false at start, written only through set and read as a StateFlow.
 */
package shop.kvnpanel.vpn.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Окно в данный момент на экране?
object AppVisibility {
    private val mutable = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = mutable.asStateFlow()

    /**
     * StateFlow ignores an equal value, so collectors see only real changes.
     */
    fun set(value: Boolean) {
        mutable.value = value
    }
}
