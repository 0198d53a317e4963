package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.SaleTicketEntity

class PosRepository(
    private val db: AppDatabase,
    private val gson: Gson,
) {
    /**
     * Nested because the typed combine overloads stop at five flows; none of these emits until
     * every source has emitted once.
     */
    private val catalogState = combine(
        db.products().observeAll(),
        db.productVariants().observeAll(),
        db.categories().observeAll(),
        db.clients().observeAll(),
        db.cart().observeAll(),
    ) { products, variants, categories, clients, cart ->
        CatalogState(products, variants, categories, clients, cart)
    }

    private val coreState = combine(
        catalogState,
        db.sales().observeRecent(),
    ) { catalog, sales ->
        CoreState(
            products = catalog.products,
            productVariants = catalog.productVariants,
            categories = catalog.categories,
            clients = catalog.clients,
            recentSales = sales,
            cartItems = catalog.cartItems,
        )
    }

    val state: Flow<PosRepositoryState> = combine(
        coreState,
        db.tickets().observeAll(),
        db.cashSessions().observeRecent(),
        db.syncOperations().observePending(),
    ) { core, tickets, cashSessions, pendingOperations ->
        PosRepositoryState(
            products = core.products,
            productVariants = core.productVariants,
            categories = core.categories,
            clients = core.clients,
            recentSales = core.recentSales,
            cartItems = core.cartItems,
            tickets = tickets,
            cashSessions = cashSessions,
            pendingOperations = pendingOperations,
        )
    }

    suspend fun ensureActiveTicket(): SaleTicketEntity {
        db.tickets().getActive()?.let { return it }
        val now = System.currentTimeMillis()
        return SaleTicketEntity(
            UUID.randomUUID().toString(),
            "Ticket 1",
            now,
            now,
            true,
        ).also { db.tickets().upsert(it) }
    }

    suspend fun resetTicketsForStoreSwitch() {
        // Cart and tickets are cleared together, so observers never see cart rows left over after
        // the ticket reset.
        db.withTransaction {
            db.cart().clearAll()
            db.tickets().clearAll()
        }
        // Nothing is active after the clear, so this always creates a fresh "Ticket 1".
        ensureActiveTicket()
    }

    suspend fun newTicket(): Result<SaleTicketEntity> = runCatching {
        val now = System.currentTimeMillis()
        // The name comes from the current count, so with three tickets stored the new one is
        // "Ticket 4".
        val nextNumber = db.tickets().count() + 1
        SaleTicketEntity(
            UUID.randomUUID().toString(),
            "Ticket $nextNumber",
            now,
            now,
            true,
        ).also { ticket ->
            // Only the new ticket stays active
            db.withTransaction {
                // Deactivate first, so the new ticket's active flag is not cleared, and both
                // writes reach observers together.
                db.tickets().deactivateAll()
                db.tickets().upsert(ticket)
            }
        }
    }

    suspend fun selectTicket(uuid: String): Result<Unit> = runCatching {
        // A missing ticket fails the Result with this message before any activation is attempted.
        requireNotNull(db.tickets().get(uuid)) { "El ticket ya no existe." }
        db.tickets().activate(uuid, System.currentTimeMillis())
    }

}
