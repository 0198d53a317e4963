/*
 * Zero-argument callback that passes the captured ticket's uuid to onSelect when invoked.
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.SaleTicketEntity

internal class TicketSelectAction(
    private val onSelect: (String) -> Unit,
    private val ticket: SaleTicketEntity
) : Function0<Unit> { override fun invoke() = onSelect(ticket.uuid) }
