/*
 * Holds an app's id, display label and icon as an immutable value.
 */
package shop.kvnpanel.vpn

import androidx.compose.ui.graphics.ImageBitmap

internal data class InstalledApp(val id: String, val label: String, val icon: ImageBitmap)
