package shop.kvnpanel.vpn

import shop.kvnpanel.vpn.data.Server

private class ServerPositionComparator(
    private val positions: Map<String, Int>
) : Comparator<Server> {
    override fun compare(left: Server, right: Server): Int {
        // Servers whose id has no position sort after every positioned server.
        val first = positions[left.id] ?: Int.MAX_VALUE
        val second = positions[right.id] ?: Int.MAX_VALUE
        return compareValues(first, second)
    }
}
