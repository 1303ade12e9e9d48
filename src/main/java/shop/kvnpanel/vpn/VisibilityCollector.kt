/*
 * On true while the app is visible, refreshes state if needed and refreshes content; false is
 * ignored.
 */
package shop.kvnpanel.vpn

import kotlinx.coroutines.flow.FlowCollector
import shop.kvnpanel.vpn.data.AppVisibility

internal class VisibilityCollector(private val model: AppModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && AppVisibility.visible.value) {
            model.refreshIfNeeded()
            model.refreshContent()
        }
    }
}
