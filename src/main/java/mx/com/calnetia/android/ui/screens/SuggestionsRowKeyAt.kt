/*
 * Turns an index into a key by applying the key function to items[index].
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.ProductEntity

class SuggestionsRowKeyAt(
    private val key: (ProductEntity) -> Any,
    private val items: List<ProductEntity>
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
