/*
 * Renders a dashboard stat card that counts the UI state's low-stock entries and sends taps to the
 * low-stock section through onSection.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.PosUiState

internal class LowStockStatItem(
    private val state: PosUiState,
    private val onSection: (AppSection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Attention is set only when the list is non-empty: 0 entries shows "0" unflagged, while 2
        // entries shows "2" flagged.
        StatCard(
            label = "Stock bajo",
            value = state.lowStock.size.toString(),
            icon = Icons.Default.WarningAmber,
            attention = state.lowStock.isNotEmpty(),
            onClick = remember(onSection) { { onSection(AppSection.LOW_STOCK) } },
        )
    }
}
