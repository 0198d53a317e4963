package mx.com.calnetia.android.ui.screens

import androidx.compose.ui.unit.Dp

/**
 * The sell screen's sizes, measured once from the window and shared by its parts.
 */
data class PosMetrics(
    val compact: Boolean,
    val short: Boolean,
    val outer: Dp,
    val gap: Dp,
    val cardHeight: Dp,
    val cartWidth: Dp,
    val productMinWidth: Dp,
)
