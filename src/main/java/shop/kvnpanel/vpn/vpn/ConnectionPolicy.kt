package shop.kvnpanel.vpn.vpn

import shop.kvnpanel.vpn.data.Server

object ConnectionPolicy {
  fun candidates(
    servers: List<Server>,
    selected: String,
    failover: Boolean,
    last: String,
    addressRules: Boolean,
    now: Long,
    latency: (String) -> Long?,
    failedAt: (String) -> Long,
    favorites: Set<String> = emptySet(),
  ): List<Server> {
    // With address rules, native servers are left out.
    val base = if (addressRules) servers.filterNot { it.native } else servers
    // Example: a failure at 10_000 with now 50_000 is 40_000 old, under 60_000, so that server
    // sorts last.
    val cooldown = 60_000L
    fun recentlyFailed(server: Server): Boolean = now - failedAt(server.id) < cooldown
    // Measured servers first, then the last used one, then the rest; recently failed ones go last.
    val rest = base.sortedWith(
      compareBy<Server> { if (recentlyFailed(it)) 3 else if (latency(it.id) != null) 0 else if (it.id == last) 1 else 2 }
        .thenBy { if (recentlyFailed(it)) failedAt(it.id) else latency(it.id) ?: Long.MAX_VALUE },
    )
    // Favorites move to the front and keep their relative order, ahead of any recent failures.
    val reordered = if (favorites.isEmpty()) rest else (rest.filter { it.id in favorites } + rest.filter { it.id !in favorites })
    if (selected == "auto") return reordered.take(6)
    // The selected server comes from the full list, before address-rule filtering. Fallbacks
    // follow only with failover on, and the result holds at most 6.
    return ((servers.filter { it.id == selected }) + if (failover) reordered.filter { it.id != selected } else emptyList()).take(6)
  }
}
