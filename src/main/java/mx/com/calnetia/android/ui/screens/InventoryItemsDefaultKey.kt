/*
 * Returns null as the key for every item, whatever its value.
 */
package mx.com.calnetia.android.ui.screens

object InventoryItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
