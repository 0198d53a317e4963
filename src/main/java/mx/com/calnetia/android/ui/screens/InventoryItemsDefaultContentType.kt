/*
 * Returns null as the content type of every item, whatever its value.
 */
package mx.com.calnetia.android.ui.screens

object InventoryItemsDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
