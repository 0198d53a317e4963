/*
 * Renders the low-stock card as one full-width lazy-list entry, always compact and editable, with
 * its open action passed straight through from the caller.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import mx.com.calnetia.android.ui.PosUiState

@Composable
internal fun LazyItemScope.LowStockItem(
    state: PosUiState,
    onOpenLowStock: () -> Unit,
) {
    LowStockCard(
        state = state,
        modifier = Modifier.fillMaxWidth(),
        canEdit = true,
        compact = true,
        onOpen = onOpenLowStock
    )
}
