/*
 * Binds the search box to the state's query: edits go to a handler built from the view model,
 * search opens the scanner, and submit runs a handler given the shared quantity-choice, focus and
 * option holders.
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
internal fun LazyItemScope.SearchBoxItem(
    state: PosUiState,
    viewModel: PosViewModel,
    showScanner: MutableState<Boolean>,
    quantityChoice: MutableState<ProductChoice?>,
    searchFocusKey: MutableIntState,
    optionProduct: MutableState<ProductEntity?>,
) {
    // Reading searchFocusKey.intValue here makes this item recompose whenever another part of the
    // screen changes the key.
    SearchBox(
        query = state.query,
        onQueryChange = remember(viewModel) { queryChangeHandler(viewModel) },
        onSearch = remember { { showScanner.value = true } },
        onSubmit = remember(viewModel, state) { searchSubmitHandler(viewModel, state, quantityChoice, searchFocusKey, optionProduct) },
        showScanner = true,
        focusKey = searchFocusKey.intValue
    )
}
