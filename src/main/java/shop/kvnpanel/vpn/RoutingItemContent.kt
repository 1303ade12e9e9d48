/*
 * Adds one lazy-list row per installed app with its icon, label and checkbox, keeping the chosen
 * app ids in a shared set state that both the row click and the checkbox update.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.routingAppItems(
    visibleApps: List<InstalledApp>,
    selected: MutableState<Set<String>>,
) {
    // Each row reads selected.value, so assigning a new set on toggle recomposes the rows; the set
    // is always replaced, not changed in place.
    items(visibleApps) { app ->
        Row(
            modifier = Modifier.fillMaxWidth().clickable { selected.value = if (app.id in selected.value) selected.value - app.id else selected.value + app.id }.heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description; the label beside it carries the app's name.
            Image(
                bitmap = app.icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the label the width left after icon, spacer and checkbox, keeping
            // the checkbox at the right edge.
            Text(
                text = app.label,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // The checkbox sets membership from its new value while the row click flips it, so
            // both give the same set, e.g. {a} plus b becomes {a, b}.
            Checkbox(
                checked = app.id in selected.value,
                onCheckedChange = { checked ->
                    selected.value = if (checked) selected.value + app.id else selected.value - app.id
                },
            )
        }
    }
}
