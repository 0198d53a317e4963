/*
 * Turns an item-to-key function into an index-based key lookup via items[index].
 */
package mx.com.calnetia.android.ui.screens

internal class CategoryRowKeyOf(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key(items.get(index))
}
