/*
 * Maps a list index to the content type the supplied function returns for that item.
 */
package mx.com.calnetia.android.ui.screens

class InventoryItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
