/*
 * Content-type function that ignores its argument and always returns null.
 */
package mx.com.calnetia.android.ui.screens

object TicketPickerNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
