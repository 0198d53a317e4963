/*
 * Holds one immutable snapshot of the point-of-sale repository's data: catalog, clients, cart,
 * recent sales, cash sessions, tickets and queued sync operations.
 */
package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleTicketEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

/**
 * Every field defaults to empty, zero or null, so a no-argument instance is a valid empty state;
 * pendingSync is a separate count, not derived here from pendingOperations.
 */
data class PosRepositoryState(
    val products: List<ProductEntity> = emptyList(),
    val variants: List<ProductVariantEntity> = emptyList(),
    val categories: List<String> = emptyList(),
    val clients: List<ClientEntity> = emptyList(),
    val cart: List<CartItemEntity> = emptyList(),
    val recentSales: List<SaleEntity> = emptyList(),
    val cashSessions: List<CashSessionEntity> = emptyList(),
    val tickets: List<SaleTicketEntity> = emptyList(),
    val activeTicket: SaleTicketEntity? = null,
    val pendingSync: Int = 0,
    val pendingOperations: List<SyncOperationEntity> = emptyList()
)
