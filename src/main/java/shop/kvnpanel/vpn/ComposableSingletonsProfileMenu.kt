/*
 * Holds three top-level composable lambdas for the profile menu. Each top-level val is built once
 * and the same lambda is reused wherever it is passed. Only logoutRow has no receiver. The other
 * two take a LazyItemScope receiver so they can be handed straight to a lazy list item. None of
 * them share state.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by the profile menu: the logout row, the screen
 * title item and a spacer item.
 */
val logoutRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no content description, accessibility reads only the text beside the icon.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Logout,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color(0xFFFF6961),
        )
        // The text starts 16 + 22 + 14 = 52dp from the row's start edge.
        Spacer(Modifier.width(14.dp))
        // Because heightIn comes before padding, the 52dp minimum includes 24dp of vertical
        // padding. That leaves at least 28dp, above this 20sp line.
        Text(
            text = "Выйти из аккаунта",
            color = Color(0xFFFF6961),
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * The title keeps 8dp clear beneath it.
 */
val profileTitle: @Composable LazyItemScope.() -> Unit = {
    val rowModifier = Modifier
        .padding(bottom = 8.dp)
    Text(
        text = "Профиль",
        modifier = rowModifier,
        fontSize = 28.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 34.sp,
    )
}

/**
 * A fixed 16dp gap placed as its own list item.
 */
val profileSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}
