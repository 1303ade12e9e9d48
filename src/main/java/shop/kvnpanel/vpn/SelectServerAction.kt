/*
 * A click handler that selects its captured server in the model by id.
 */
package shop.kvnpanel.vpn

import shop.kvnpanel.vpn.data.Server

class SelectServerAction(val model: AppModel, private val server: Server) : () -> Unit {
    override operator fun invoke() {
        model.select(server.id)
    }
}
