/*
 * Renders a dashboard stat card whose value is the number of store products in the UI state;
 * tapping it passes the inventory section to onSection.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.AppSection
import mx.com.calnetia.android.ui.PosUiState

internal class ProductsStatItem(
    private val state: PosUiState,
    private val onSection: (AppSection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The click lambda is remembered per onSection value, so recompositions reuse it unless
        // the callback changes.
        StatCard(
            label = "Productos",
            value = state.storeProducts.size.toString(),
            icon = Icons.Default.Inventory2,
            onClick = remember(onSection) { { onSection(AppSection.INVENTORY) } },
        )
    }
}
