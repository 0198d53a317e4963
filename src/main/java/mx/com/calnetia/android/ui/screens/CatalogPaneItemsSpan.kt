package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Adapta el [span] por elemento a un span por posición en [items]. */
class CatalogPaneItemsSpan(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope passes through unchanged so span can read grid line sizes; an index outside items
   * throws.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
