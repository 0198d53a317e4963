/*
 * Turns an item key function into an index-based one; an index outside items throws.
 */
package mx.com.calnetia.android.ui.screens

internal class CartItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }

}
