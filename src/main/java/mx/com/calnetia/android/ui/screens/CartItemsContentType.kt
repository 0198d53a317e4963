/*
 * Turns an item content-type function into an index-based one by reading the item from the held
 * list; an out-of-range index throws.
 */
package mx.com.calnetia.android.ui.screens

internal class CartItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }

}
