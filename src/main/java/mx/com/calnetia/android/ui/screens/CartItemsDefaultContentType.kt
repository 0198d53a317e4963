/*
 * Maps every item to null, so all items share the same null result.
 */
package mx.com.calnetia.android.ui.screens

internal object CartItemsDefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }

}
