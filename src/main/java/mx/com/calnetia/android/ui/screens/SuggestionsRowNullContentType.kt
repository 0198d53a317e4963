/*
 * Content-type function that ignores its item and always returns null.
 */
package mx.com.calnetia.android.ui.screens

object SuggestionsRowNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
