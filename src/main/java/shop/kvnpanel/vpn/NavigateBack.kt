package shop.kvnpanel.vpn

import androidx.compose.runtime.MutableState

/**
 * Holds close, error and page so back can be passed as a callback.
 */
internal class NavigateBack(
        private val close: () -> Unit,
        private val error: MutableState<String>,
        private val page: MutableState<String>
) : () -> Unit {
        override fun invoke() = back(close, error, page)
}
