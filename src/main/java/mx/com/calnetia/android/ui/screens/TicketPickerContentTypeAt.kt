package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.SaleTicketEntity

// Maps an item index to the content type of the item at that index.
class TicketPickerContentTypeAt(
    private val contentType: (SaleTicketEntity) -> Any?,
    private val items: List<SaleTicketEntity>
) : (Int) -> Any? {
    /**
     * Index must be within items; the ticket there decides its content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
