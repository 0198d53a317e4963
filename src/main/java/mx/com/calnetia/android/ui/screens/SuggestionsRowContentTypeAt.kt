package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.ProductEntity

// Maps an item index to the content type of the item at that index.
class SuggestionsRowContentTypeAt(
    private val contentType: (ProductEntity) -> Any?,
    private val items: List<ProductEntity>
) : (Int) -> Any? {
    /**
     * Index must be within items; the product there decides its content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
