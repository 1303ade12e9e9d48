package shop.kvnpanel.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/**
 * Returns launcher apps sorted by lowercased label, so "beta" sorts before "Gamma"; the first
 * activity found for a package supplies its label and icon.
 */
internal suspend fun loadInstalledApps(
    context: Context,
): List<InstalledApp> {
    val packageManager = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    }

    // Show launchable apps instead of every package on the device,
    // one entry per package and without this app itself.
    return packageManager.queryIntentActivities(intent, 0)
        .distinctBy { it.activityInfo.packageName }
        .filter { it.activityInfo.packageName != context.packageName }
        .map { item ->
            InstalledApp(
                id = item.activityInfo.packageName,
                label = item.loadLabel(packageManager).toString(),
                // Keep decoded icons small.
                icon = item.loadIcon(packageManager).toBitmap(40, 40).asImageBitmap(),
            )
        }
        .sortedBy { app -> app.label.lowercase() }
}
