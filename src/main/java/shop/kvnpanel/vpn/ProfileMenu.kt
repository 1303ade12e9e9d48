/*
 * Builds the account menu screen from the cabinet JSON held in AppState: a title, an optional name
 * and email block, the remaining subscription time, and rows that pass route names to the navigate
 * callback. The admin row is added only when the cabinet reports an admin role. The logout button
 * sits outside the scrolling list and is disabled while state.loading is set. SubscriptionDays
 * turns the expiry string into a day count through expiryMillis and picks a colour tier through
 * subscriptionDayColor. ProfileEntry draws each clickable row.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

import kotlin.math.ceil

@Composable
fun ProfileMenu(
    state: AppState,
    navigate: (String) -> Unit,
    logout: () -> Unit
) {
    // Width is capped at 760dp for wide screens; fillMaxSize gives the weighted list a bounded
    // height, so the logout button stays at the bottom.
    Column(
        Modifier
            .widthIn(max = 760.dp)
            .fillMaxSize()) {
        // weight(1f) lets the list take the leftover height and scroll inside it, leaving room for
        // the logout surface below.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            item {
                Text(
                    "Меню",
                    fontSize = 24.sp,
                    lineHeight = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 20.dp)
                )
            }
            val email = state.cabinet.optString("email")
            // A missing profile object yields null, and orEmpty turns it into a blank name, so
            // later checks only need isNotBlank.
            val displayName = state.cabinet.optJSONObject("profile")?.optString("display_name").orEmpty()
            // The block is skipped when both values are blank, and the email is not shown when it
            // equals the display name, so the same text never appears twice.
            if (displayName.isNotBlank() || email.isNotBlank()) {
                item {
                    Column(Modifier.padding(bottom = 12.dp)) {
                        if (displayName.isNotBlank()) Text(displayName, fontSize = 16.sp, lineHeight = 22.sp)
                        if (email.isNotBlank() && email != displayName) Text(email, color = Secondary, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
            // This item can render nothing when there is no active subscription, leaving only the
            // list spacing.
            item { SubscriptionDays(state, Modifier.padding(bottom = 12.dp)) }
            item { ProfileEntry(Icons.Outlined.PersonOutline, "Мой профиль") { navigate("profile") } }
            item { ProfileEntry(Icons.Outlined.CreditCard, "Оплата") { navigate("tariffs") } }
            item { ProfileEntry(Icons.Outlined.Devices, "Устройства") { navigate("devices") } }
            item { ProfileEntry(Icons.Outlined.VpnKey, "Подписка") { navigate("setup") } }
            // A missing admin object or role gives null, and isNullOrBlank treats that like a
            // blank role, so the row is hidden.
            if (!state.cabinet.optJSONObject("admin")?.optString("role").isNullOrBlank()) {
                item { ProfileEntry(Icons.Outlined.AdminPanelSettings, "Админка") { navigate("admin") } }
            }
            item { HorizontalDivider(color = Color(0xFF2A2D33)) }
            item { ProfileEntry(Icons.Outlined.ChatBubbleOutline, "Поддержка") { navigate("support") } }
            item { ProfileEntry(Icons.Outlined.SystemUpdate, "Обновления") { navigate("updates") } }
            item { ProfileEntry(Icons.Outlined.CardGiftcard, "Пригласить друга") { navigate("referrals") } }
        }
        // Logout is blocked while state.loading is true, so it cannot start during a pending
        // operation.
        Surface(
            onClick = logout,
            enabled = !state.loading,
            shape = RoundedCornerShape(14.dp),
            color = Color.Transparent,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            HorizontalDivider(color = Color(0x22FFFFFF))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.AutoMirrored.Outlined.Logout, null, modifier = Modifier.size(22.dp))
                Text("Выйти", fontSize = 15.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * Shows nothing without an active subscription object, "Без срока" when the expiry is blank, and
 * otherwise the days left.
 */
@Composable
fun SubscriptionDays(
    state: AppState,
    modifier: Modifier = Modifier
) {
    val subscription = state.cabinet.optJSONObject("subscription") ?: return
    if (!subscription.optBoolean("active")) return
    val expiresAt = subscription.optString("expires_at")
    if (expiresAt.isBlank()) {
        Text("Без срока", modifier = modifier, color = Secondary, fontSize = 15.sp)
        return
    }
    // Offset timestamps first, then local ones in the device zone; unparseable values count as expired
    val expiresMillis = expiryMillis(expiresAt)
    // Partial days round up. With 1.5 days left, 129,600,000 ms / 86,400,000 = 1.5, which ceil
    // makes 2. A past expiry is clamped to 0 before dividing, so the count is never negative.
    val days = ceil((expiresMillis - System.currentTimeMillis()).coerceAtLeast(0L)/86_400_000.0).toLong()
    // Russian plural form for the day count
    val word = when { days % 100 in 11..14 -> "дней"; days % 10 == 1L -> "день"; days % 10 in 2..4 -> "дня"; else -> "дней" }

    // The same day count sets the text colour, so a zero-day result shows the shortest-tier
    // colour.
    Text("Осталось: $days $word", modifier = modifier, color = subscriptionDayColor(days), fontSize = 15.sp, lineHeight = 20.sp)
}

/**
 * recoverCatching runs the local-time parse only after the offset parse throws. If both throw, the
 * result is 0L, an instant long past, so SubscriptionDays clamps it to 0 days.
 */
internal fun expiryMillis(expiresAt: String) = runCatching { OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(expiresAt).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        .getOrDefault(0L)

/**
 * There are three tiers: 0–7 days, 8–14 days, and 15 or more. For example, 7 falls in the first
 * tier, 14 in the second and 15 in the third.
 */
fun subscriptionDayColor(days: Long): Color =
    Color(if (days <= 7L) 0xFFFF6961 else if (days <= 14L) 0xFFFFD277 else 0xFF5BDA82)

/**
 * The whole row is the click target and is at least 56dp tall. The weighted title pushes the
 * chevron to the far edge. Both icons pass a null content description.
 */
@Composable
private fun ProfileEntry(icon: ImageVector, title: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(14.dp), color = Color.Transparent) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = Secondary)
            Spacer(Modifier.width(14.dp))
            Text(title, Modifier.weight(1f), fontSize = 15.sp, lineHeight = 20.sp)
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = Secondary)
        }
    }
}
