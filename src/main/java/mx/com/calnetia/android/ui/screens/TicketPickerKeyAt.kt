/*
 * Maps an index to a key by applying key to the ticket at items[index].
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.SaleTicketEntity

class TicketPickerKeyAt(
    private val key: (SaleTicketEntity) -> Any,
    private val items: List<SaleTicketEntity>
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
