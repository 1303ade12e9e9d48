/*
 * Immutable view of the selected network; the defaults mean none is selected.
 */
package shop.kvnpanel.vpn.data

import android.net.Network

data class NetworkSnapshot(
    val revision: Long = 0,
    val network: Network? = null,
    val transport: String = "none",
    val validated: Boolean = false,
)
