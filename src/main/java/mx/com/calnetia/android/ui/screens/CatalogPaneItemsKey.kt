package mx.com.calnetia.android.ui.screens

/** Adapta la [key] por elemento a una clave por posición en [items]. */
class CatalogPaneItemsKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * The index must lie within items, and the grid rejects duplicate keys.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
