package mx.com.calnetia.android.ui.screens

import androidx.compose.ui.unit.Dp

/**
 * Being private at top level, this type is visible only within this file.
 */
private data class PosMetrics(
    val compact: Boolean,
    val short: Boolean,
    val outer: Dp,
    val gap: Dp,
    val cardHeight: Dp,
    val cartWidth: Dp,
    val productMinWidth: Dp,
)
