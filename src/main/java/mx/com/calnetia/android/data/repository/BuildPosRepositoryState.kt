/*
 * Flattens a CoreState, tickets, cash sessions and the sync queue into one PosRepositoryState,
 * picking one ticket and its cart.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.SaleTicketEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

/**
 * The cart keeps only those items from all cart items whose ticketId equals the chosen ticket's
 * uuid.
 */
internal suspend fun PosRepository.buildPosRepositoryState(
    core: PosRepository.CoreState,
    tickets: List<SaleTicketEntity>,
    cashSessions: List<CashSessionEntity>,
    syncOperations: List<SyncOperationEntity>
): PosRepositoryState {
    // Prefers the first ticket flagged active and otherwise falls back to the first ticket; e.g.
    // [A inactive, B active] gives B, and [A, B] both inactive gives A.
    val activeTicket = tickets.firstOrNull { it.isActive } ?: tickets.firstOrNull()
    // With no ticket the cart is empty. pendingSync always equals the size of
    // pendingOperations.
    return PosRepositoryState(
        products = core.catalog.products,
        variants = core.catalog.variants,
        categories = core.catalog.categories,
        clients = core.catalog.clients,
        cart = activeTicket?.let { ticket ->
            core.catalog.allCart.filter { it.ticketId == ticket.uuid }
        }.orEmpty(),
        recentSales = core.sales,
        cashSessions = cashSessions,
        tickets = tickets,
        activeTicket = activeTicket,
        pendingSync = syncOperations.size,
        pendingOperations = syncOperations
    )
}
