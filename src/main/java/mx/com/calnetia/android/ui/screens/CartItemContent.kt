/*
 * Draws one cart entry for a lazy-list index. It reads the CartItemEntity at that index, renders
 * it through CartRow with the view model, and follows it with a divider.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.ui.PosViewModel

internal class CartItemContent(
    private val items: List<CartItemEntity>,
    private val viewModel: PosViewModel
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items.get(index)
        CartRow(entity, viewModel)
        // The divider follows every row, including the last one.
        HorizontalDivider()
    }

}
