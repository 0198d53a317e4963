package mx.com.calnetia.android.ui.screens

/** Adapta el [contentType] por elemento a un tipo de contenido por posición en [items]. */
class CatalogPaneItemsContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  /**
   * The index must lie within items; cells with equal types can reuse each other's layout.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
