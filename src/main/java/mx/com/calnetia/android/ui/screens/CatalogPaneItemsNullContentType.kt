package mx.com.calnetia.android.ui.screens

/**
 * Tipo de contenido por defecto de `items(...)`: ningún elemento declara tipo (`null`).
 */
object CatalogPaneItemsNullContentType : (Any?) -> Nothing? {
  /**
   * Every item gets the same null type, so no item is told apart by type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
