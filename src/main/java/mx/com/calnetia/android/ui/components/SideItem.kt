/*
 * Pairs an app section with the label and icon shown for it.
 */
package mx.com.calnetia.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import mx.com.calnetia.android.ui.AppSection

internal data class SideItem(val section: AppSection, val label: String, val icon: ImageVector)
