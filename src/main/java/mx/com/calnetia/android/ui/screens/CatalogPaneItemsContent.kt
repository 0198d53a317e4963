/*
 * Renders one catalog grid cell per index. The class holds the product list, UI state, layout
 * metrics, view model and three shared mutable dialog and focus states. CatalogItem reads the
 * product at an index, shows it as a ProductCard, and passes all that shared state to beginAdd
 * when the card is tapped.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.ui.PosUiState
import mx.com.calnetia.android.ui.PosViewModel

/**
 * Contenido de cada celda de la cuadrícula del catálogo: una [ProductCard] que, al pulsarse,
 * inicia el alta del producto en la venta.
 */
class CatalogPaneItemsContent(
  private val items: List<ProductEntity>,
  private val state: PosUiState,
  private val metrics: PosMetrics,
  private val viewModel: PosViewModel,
  private val optionProduct: MutableState<ProductEntity?>,
  private val quantityChoice: MutableState<ProductChoice?>,
  private val searchFocusKey: MutableIntState,
) {
  @Composable
  fun LazyGridItemScope.CatalogItem(index: Int) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    // The card uses the short layout when metrics report either compact or short.
    ProductCard(
      product = item,
      sellableStock = state.productSellableStock(item),
      height = metrics.cardHeight,
      short = metrics.compact || metrics.short,
      onClick = {
        beginAdd(state, viewModel, optionProduct, quantityChoice, searchFocusKey, item)
      },
    )
  }
}
