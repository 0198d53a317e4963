/*
 * Draws one inventory row in a lazy list. It looks up the product at the given index, asks the
 * shared UI state for its sellable stock, and passes both to InventoryRow. The work is skipped
 * when neither the scope nor the index changed.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosUiState

class InventoryItemContent(
    private val items: List<ProductEntity>,
    private val state: PosUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items.get throws for an index outside the list.
        val product = items.get(index)
        // The stock is recomputed on every run of this body, not remembered.
        val productSellableStock = state.productSellableStock(product)
        InventoryRow(product, productSellableStock)
    }
}
