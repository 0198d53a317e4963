/*
 * Shows at most the first four products of the current state as one lazy-list entry; tapping one
 * passes it to beginAdd with the shared option, quantity-choice and search-focus holders.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

@Composable
internal fun LazyItemScope.ProductPreviewItem(
    state: PosUiState,
    viewModel: PosViewModel,
    optionProduct: MutableState<ProductEntity?>,
    quantityChoice: MutableState<ProductChoice?>,
    searchFocusKey: MutableIntState,
) {
    // Both lambdas are remembered with state as a key, so a new state rebuilds them and stock
    // lookups and adds never read an older state.
    MobileProductPreview(
        products = state.products.take(4),
        stockForProduct = remember(state) { state::productSellableStock },
        onAdd = remember(state, viewModel) { { product: ProductEntity ->
            beginAdd(state, viewModel, optionProduct, quantityChoice, searchFocusKey, product)
        } }
    )
}
