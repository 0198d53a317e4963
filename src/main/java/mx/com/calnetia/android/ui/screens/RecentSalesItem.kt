/*
 * Renders the recent-sales card as one full-width, compact lazy-list entry, with its open action
 * passed straight through from the caller.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import mx.com.calnetia.android.ui.PosUiState

@Composable
internal fun LazyItemScope.RecentSalesItem(
    state: PosUiState,
    onOpenSales: () -> Unit,
) {
    RecentSalesCard(
        state = state,
        modifier = Modifier.fillMaxWidth(),
        compact = true,
        onOpenSales = onOpenSales
    )
}
