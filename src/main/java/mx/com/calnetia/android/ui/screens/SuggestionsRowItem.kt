/*
 * Places the suggestions row as a lazy-list entry, always with activeCategory set to true, and
 * opens the category picker by setting the caller's showCategoryPicker flag when a category is
 * opened.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

@Composable
internal fun LazyItemScope.SuggestionsRowItem(
    state: PosUiState,
    viewModel: PosViewModel,
    showCategoryPicker: MutableState<Boolean>,
) {
    SuggestionsRow(
        state = state,
        viewModel = viewModel,
        activeCategory = true,
        onCategoryOpen = remember { { showCategoryPicker.value = true } }
    )
}
