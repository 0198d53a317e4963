/*
 * Zero-argument callback that calls onDelete with the captured ticket's uuid when invoked.
 */
package mx.com.calnetia.android.ui.screens

import mx.com.calnetia.android.data.local.SaleTicketEntity

internal class TicketDeleteAction(
    private val onDelete: (String) -> Unit,
    private val ticket: SaleTicketEntity
) : Function0<Unit> { override fun invoke() = onDelete(ticket.uuid) }
