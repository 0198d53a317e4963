/*
 * Wraps a call to posScreenGridItems as an object usable wherever a LazyGridScope builder lambda
 * is expected. It holds the UI state, metrics, view model and the shared filter, sort and page
 * holders, and forwards them unchanged with the scope.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

internal class PosScreenGridLambda(
    private val uiState: PosUiState,
    private val metrics: PosMetrics,
    private val viewModel: PosViewModel,
    private val filterState: MutableState<String>,
    private val sortState: MutableState<ProductSort>,
    private val pageIndex: MutableIntState
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        posScreenGridItems(uiState, metrics, viewModel, filterState, sortState, pageIndex, scope)
    }
}
