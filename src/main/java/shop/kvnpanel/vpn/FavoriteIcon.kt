/*
 * A composable function object that recomputes the favorite flag on each invocation and derives
 * the icon, description and tint from that one Boolean.
 */
package shop.kvnpanel.vpn

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import shop.kvnpanel.vpn.data.Server

// Star icon showing whether the server is among the favorites.
class FavoriteIcon(private val state: AppState, val server: Server) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Favorites are matched by server id, not by the Server object.
        val favorite = state.favorites.contains(server.id)
        Icon(
            if (favorite) Icons.Outlined.Star else Icons.Outlined.StarOutline,
            if (favorite) "Убрать из избранного" else "В избранное",
            tint = if (favorite) LinkBlue else Secondary
        )
    }
}
