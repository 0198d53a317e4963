/*
 * Draws one ticket as a tappable row with a receipt icon, its name, a status caption, a check mark
 * when it is the active ticket and an optional delete button, then a divider. The entry is read
 * from items by index, but whether deletion is offered depends on the size of tickets, a separate
 * list. Selecting and deleting are passed to the caller's callbacks.
 */
package mx.com.calnetia.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import mx.com.calnetia.android.data.local.SaleTicketEntity

// Row content of the ticket list inside TicketPickerDialog.
@Composable
fun LazyItemScope.TicketPickerItem(
    items: List<SaleTicketEntity>,
    index: Int,
    onSelect: (SaleTicketEntity) -> Unit,
    activeTicket: SaleTicketEntity?,
    tickets: List<SaleTicketEntity>,
    onDelete: (SaleTicketEntity) -> Unit,
) {
    // index must lie within items, or the lookup throws.
    val entity = items[index]
    // clickable comes before padding, so the tap area includes the 8 dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(entity) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the icon as decorative for accessibility services.
        Icon(
            Icons.Default.ReceiptLong,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the leftover width, which pushes the check mark and delete button to
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(entity.name, fontWeight = FontWeight.SemiBold)
            // This uses the same uuid test as the check mark below, so the caption and the icon
            // always agree.
            Text(
                if (entity.uuid == activeTicket?.uuid) "Ticket activo"
                else "Toca para abrir",
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        if (entity.uuid == activeTicket?.uuid) {
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
        // The last remaining ticket cannot be deleted.
        if (tickets.size > 1) {
            // The button passes the row's entity to the caller and does not check whether it is
            // the active ticket.
            IconButton(
                onClick = { onDelete(entity) },
                content = { Icon(Icons.Default.Delete, contentDescription = null) }
            )
        }
    }
    // The divider follows every row, including the last one.
    HorizontalDivider()
}
