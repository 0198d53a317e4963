/*
 * Turns an item-to-content-type function into an index-based one by looking up items[index].
 */
package mx.com.calnetia.android.ui.screens

internal class CategoryRowContentTypeOf(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items.get(index))
}
