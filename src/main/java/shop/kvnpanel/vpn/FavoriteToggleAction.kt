/*
 * A click handler object that forwards to model.favorite with its captured server.
 */
package shop.kvnpanel.vpn

import shop.kvnpanel.vpn.data.Server

class FavoriteToggleAction(private val model: AppModel, private val server: Server) : () -> Unit {
    override operator fun invoke() {
        model.favorite(server)
    }
}
