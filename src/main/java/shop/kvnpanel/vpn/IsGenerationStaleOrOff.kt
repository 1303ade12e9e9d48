/*
 * Builds a suspend predicate that ends a connection-flow wait once a newer command generation
 * exists or the connection is off.
 */
package shop.kvnpanel.vpn

import shop.kvnpanel.vpn.vpn.Connection
import shop.kvnpanel.vpn.vpn.ConnectionState

private fun AppModel.isGenerationStaleOrOff(connection: Connection, generation: Long): Boolean =
    commandGeneration != generation || connection.state == ConnectionState.OFF

internal fun staleOrOffMatcher(model: AppModel, generation: Long): suspend (Connection) -> Boolean =
    { model.isGenerationStaleOrOff(it, generation) }
