/*
 * Stores a point-of-sale's local state in a Room database: tickets and their carts, clients,
 * sales, cash sessions and withdrawals. Reads go out through the combined `state` flow, which
 * emits again whenever an observed table changes. addProduct and setQuantity both use
 * resolveSelection to build, price and stock-check cart lines, and cartKey to key them. checkout
 * turns the active ticket's cart into a sale, its items, negative stock deltas and a SALE
 * operation, then clears the cart; rollbackSale reverses that path. createClient, checkout,
 * openCash, withdrawCash and closeCash each save their record and a SyncOperationEntity in one
 * transaction.
 */
package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.UUID
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.CashSessionEntity
import mx.com.calnetia.android.data.local.CashWithdrawalEntity
import mx.com.calnetia.android.data.local.ClientEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleItemEntity
import mx.com.calnetia.android.data.local.SaleTicketEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity
import mx.com.calnetia.android.data.local.ambientAvailable
import mx.com.calnetia.android.data.local.availableStock
import mx.com.calnetia.android.data.local.coldAvailable

/**
 * gson only serializes the nested payload maps into the JSON text stored in each sync operation's
 * payloadJson.
 */
class PosRepository(
    internal val db: AppDatabase,
    private val gson: Gson,
) {
    /**
     * combine waits until all five tables have emitted once, then emits again on any change,
     * reusing the latest values of the others.
     */
    private val catalogState = combine(
        db.products().observeAll(),
        db.productVariants().observeAll(),
        db.categories().observeAll(),
        db.clients().observeAll(),
        db.cart().observeAll(),
    ) { products, variants, categories, clients, cart ->
        buildCatalogState(products, variants, categories, clients, cart)
    }

    /**
     * Nesting the combines keeps each call at five flows or fewer, which the typed combine
     * overloads accept.
     */
    private val coreState = combine(
        catalogState,
        db.sales().observeRecent(),
    ) { catalog, sales ->
        buildCoreState(catalog, sales)
    }

    /**
     * This is the only public stream; it carries the latest tables rather than separate per-table
     * flows.
     */
    val state: Flow<PosRepositoryState> = combine(
        coreState,
        db.tickets().observeAll(),
        db.cashSessions().observeRecent(),
        db.syncOperations().observePending(),
    ) { core, tickets, cashSessions, pendingOperations ->
        buildPosRepositoryState(core, tickets, cashSessions, pendingOperations)
    }

    // One transaction, so callers that start together share one ticket instead of each making one.
    suspend fun ensureActiveTicket(): SaleTicketEntity = db.withTransaction {
        // An existing active ticket is returned unchanged; only when none exists is a new "Ticket
        // 1" built and stored, with the same current time passed for both timestamps.
        db.tickets().getActive()?.let { return@withTransaction it }
        val now = System.currentTimeMillis()
        SaleTicketEntity(
            UUID.randomUUID().toString(),
            "Ticket 1",
            now,
            now,
            true,
        ).also { db.tickets().upsert(it) }
    }

    /**
     * Cart lines are cleared before tickets, in one transaction, so no cart line is left pointing
     * at a deleted ticket.
     */
    suspend fun resetTicketsForStoreSwitch() {
        db.withTransaction {
            db.cart().clearAll()
            db.tickets().clearAll()
        }
        // Runs after the transaction commits; with every ticket gone it always creates a new
        // "Ticket 1".
        ensureActiveTicket()
    }

    suspend fun newTicket(): Result<SaleTicketEntity> = runCatching {
        val now = System.currentTimeMillis()
        // The number comes from the current ticket count: with three tickets stored, the new one
        // is named "Ticket 4".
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
                db.tickets().deactivateAll()
                db.tickets().upsert(ticket)
            }
        }
    }

    suspend fun selectTicket(uuid: String): Result<Unit> = runCatching {
        // An unknown uuid becomes a failed Result with this message instead of an activate call
        // that matches nothing.
        requireNotNull(db.tickets().get(uuid)) { "El ticket ya no existe." }
        db.tickets().activate(uuid, System.currentTimeMillis())
    }

    suspend fun deleteTicket(uuid: String): Result<Unit> = runCatching {
        // The snapshot is read before the transaction and used both to find the target and to
        // choose its successor. An unknown uuid returns success without changing anything and
        // skips ensureActiveTicket.
        val all = db.tickets().observeAllSnapshot()
        val target = all.find { it.uuid == uuid } ?: return@runCatching
        db.withTransaction {
            db.cart().clear(uuid)
            db.tickets().delete(uuid)
            // Deleting the active ticket hands the active role to the first remaining one
            if (target.isActive) {
                // The successor is the first ticket in snapshot order other than the deleted one;
                // if none remains, nothing is activated here.
                all.firstOrNull { it.uuid != uuid }?.let {
                    db.tickets().activate(it.uuid, System.currentTimeMillis())
                }
            }
        }
        // When the deleted ticket was the only one, this creates a new "Ticket 1", so the UI
        // always has an active ticket.
        ensureActiveTicket()
    }

    suspend fun variantsFor(productId: Long): List<ProductVariantEntity> = db.productVariants().byProduct(productId)

    suspend fun addProduct(
        product: ProductEntity,
        storeId: Long,
        quantity: Double = 1.0,
        variantId: Long? = null,
        inventoryState: String = "ambient",
    ): Result<Unit> = runCatching {
        // Every argument check runs before ensureActiveTicket, so invalid input never creates a
        // ticket.
        require(product.storeId == storeId) { "Este producto pertenece a otra sucursal." }
        require(quantity > 0) { "La cantidad debe ser mayor a cero." }
        require(!product.hasImei) { "Los productos con IMEI deben venderse desde la versión web." }
        val ticket = ensureActiveTicket()
        // This first resolution only supplies the line key, name, barcode and stock; its price is
        // for the added quantity alone and is not stored.
        val selected = resolveSelection(product, variantId, inventoryState, quantity)
        require(selected.available > 0) { "Esta presentación no tiene existencia." }
        val existing = db.cart().get(ticket.uuid, selected.lineKey)
        val currentQty = existing?.quantity ?: 0.0
        // round3 keeps three decimals, so 0.1 + 0.2 (0.30000000000000004 as a Double) is stored as
        // 0.3.
        val combinedQty = round3(currentQty + quantity)
        // The 1e-6 margin lets rounded totals equal the stock. Example: available 2.0, current 1.5
        // plus 0.5 gives 2.0 and passes; adding 1.0 gives 2.5 and fails with "Solo hay 2
        // disponibles.".
        check(combinedQty <= selected.available + 0.000001) {
            "Solo hay ${formatQuantity(selected.available)} disponibles."
        }
        // Re-resolve with the combined quantity to get the price that applies to it
        val resolved = resolveSelection(product, variantId, inventoryState, combinedQty)
        // A repeat addition keeps the line's original addedAt; quantity and price are replaced
        // with the combined values.
        db.cart().upsert(
            CartItemEntity(
                ticketId = ticket.uuid,
                lineKey = selected.lineKey,
                productId = product.id,
                variantId = selected.variantId,
                inventoryState = selected.inventoryState,
                name = selected.name,
                barcode = selected.barcode,
                unit = product.unit,
                price = resolved.price,
                quantity = combinedQty,
                imageUrl = product.imageUrl,
                addedAt = existing?.addedAt ?: System.currentTimeMillis(),
            )
        )
    }

    // ── Agregar ──────────────────────────────────────────────────────────

    /**
     * Resuelve el código contra la variante o, si no hay variante, contra el barcode
     * del producto. Falla si el código no existe, si el producto tiene presentaciones
     * o si el producto solicitado pertenece a otra sucursal que la actualmente seleccionada.
     */
    suspend fun addBarcode(storeId: Long, barcode: String): Result<ProductEntity> = runCatching {
        // The trimmed code is used for both lookups. The variant lookup takes no store, so the
        // store is checked only after the owning product is found.
        val code = barcode.trim()

        // A variant barcode takes precedence over a product barcode with the same code.
        db.productVariants().getByBarcode(code)?.let { variant ->
            val product = db.products().getById(variant.productId)
                ?: error("El producto de esta variante ya no está disponible.")
            require(product.storeId == storeId) { "Este código pertenece a otra sucursal." }
            // getOrThrow rethrows any failure from addProduct, so the outer runCatching returns
            // that same error to the caller.
            addProduct(
                product = product,
                storeId = storeId,
                quantity = 1.0,
                variantId = variant.id,
                inventoryState = "variant",
            ).getOrThrow()
            return@runCatching product
        }

        // The product lookup, unlike the variant lookup, is limited to the given store.
        val product = db.products().getByBarcode(storeId, code)
            ?: error("No se encontró un producto con este código en la sucursal.")
        val variants = db.productVariants().byProduct(product.id)
        // A bare product barcode cannot say which variant or cold/ambient line is meant, so such
        // products are rejected here rather than added with the defaults.
        if (product.temperatureEnabled || variants.isNotEmpty()) {
            error("${product.name} tiene presentaciones. Selecciónalo en el catálogo para elegir la correcta.")
        }
        // Uses the defaults: quantity 1 and the ambient line.
        addProduct(product = product, storeId = storeId).getOrThrow()
        product
    }

    // ── Cambiar cantidad / quitar ────────────────────────────────────────

    suspend fun setQuantity(item: CartItemEntity, quantity: Double): Result<Unit> = runCatching {
        // Zero or a negative quantity removes the line instead of failing.
        if (quantity <= 0) {
            db.cart().remove(item.ticketId, item.lineKey)
        } else {
            val product = db.products().getById(item.productId)
                ?: error("El producto ya no está disponible.")
            // Re-resolving with the line's saved variantId and inventoryState lets price follow
            // the new quantity. Example: with wholesaleMinQty 10, setting 12 switches an ambient
            // line to wholesalePrice, and setting 9 switches it back.
            val resolved = resolveSelection(product, item.variantId, item.inventoryState, quantity)
            // The unrounded quantity is compared with the same 1e-6 margin used in addProduct.
            if (quantity > resolved.available + 1e-6) {
                error("Solo hay ${formatQuantity(resolved.available)} disponibles.")
            }
            // copy keeps the ticket, lineKey and addedAt; only quantity, name and price are
            // refreshed.
            db.cart().upsert(
                item.copy(quantity = round3(quantity), name = resolved.name, price = resolved.price)
            )
        }
    }

    suspend fun removeProduct(item: CartItemEntity) {
        // Not wrapped in Result, so a database failure propagates to the caller.
        db.cart().remove(item.ticketId, item.lineKey)
    }

    suspend fun clearCart(): Result<Unit> = runCatching {
        // With no active ticket, this creates one and clears its still-empty cart.
        db.cart().clear(ensureActiveTicket().uuid)
    }

    // Creates the client locally and queues a CLIENT_CREATE sync operation in one transaction.
    suspend fun createClient(
        storeId: Long,
        name: String,
        phone: String,
        email: String
    ): Result<ClientEntity> = runCatching {
        // Only the name is validated; phone and email are trimmed and stored as given.
        require(name.trim().length >= 2) { "Escribe el nombre del cliente." }
        val now = System.currentTimeMillis()
        val offlineId = UUID.randomUUID().toString()
        // The id is -(1000 × now + r) with r from 1 to 998. For example, now = 5000 and r = 7 give
        // -5000007, which stays negative for any positive time.
        val client = ClientEntity(
            // Negative temporary id for clients not yet known to the server
            id = -(1000 * now + Random.nextInt(1, 999)),
            serverId = null,
            offlineId = offlineId,
            name = name.trim(),
            phone = phone.trim(),
            email = email.trim(),
            syncStatus = "PENDING",
            updatedAt = Time.nowIso()
        )

        // offlineId is also the sync operation's uuid, which ties the queued CLIENT_CREATE to this
        // client row.
        db.withTransaction {
            db.clients().upsert(client)
            db.syncOperations().upsert(
                SyncOperationEntity(
                    uuid = offlineId,
                    type = "CLIENT_CREATE",
                    payloadJson = gson.toJson(mapOf("client" to mapOf("offline_id" to offlineId, "name" to client.name, "phone" to client.phone, "email" to client.email, "created_at" to Time.nowIso()))),
                    createdAt = now,
                    storeId = storeId
                )
            )
        }
        client
    }

    suspend fun checkout(input: CheckoutInput): Result<SaleEntity> = runCatching {
        val ticket = ensureActiveTicket()
        val cart = db.cart().byTicket(ticket.uuid)
        // Checkout needs a non-empty cart and an open cash session for this store with today's
        // date.
        require(cart.isNotEmpty()) { "El carrito está vacío." }
        val openCash = db.cashSessions().getOpen(input.storeId, Time.today())
        require(openCash != null) { "Abre la caja antes de realizar una venta." }

        // Totals example: lines summing to 100, discount 10 and 16% tax give taxable 90, tax 14.4
        // and total 104.4.
        val subtotal = round2(cart.sumOf { it.price * it.quantity })
        // The discount is clamped to between zero and the subtotal, so taxable is never negative.
        val discount = round2(input.discount.coerceIn(0.0, subtotal))
        val taxable = (subtotal - discount).coerceAtLeast(0.0)
        val tax = if (input.taxEnabled) round2(input.taxPercent * taxable / 100.0) else 0.0
        val total = round2(taxable + tax)

        // Mixed payment is detected by this exact label, ignoring case; any other label counts as
        // a single method.
        val isMixed = input.paymentMethod.equals("Pago mixto", ignoreCase = true)
        val mixedCash = if (isMixed) round2(input.mixedCash.coerceAtLeast(0.0)) else 0.0
        val mixedCard = if (isMixed) round2(input.mixedCard.coerceAtLeast(0.0)) else 0.0
        val mixedTransfer = if (isMixed) round2(input.mixedTransfer.coerceAtLeast(0.0)) else 0.0
        val mixedSum = round2(mixedCash + mixedCard + mixedTransfer)
        // The split must match the total within one cent. Example: total 104.4 with cash 50 and
        // card 54.4 passes. The negated comparison also rejects a NaN sum.
        if (isMixed && !(abs(mixedSum - total) <= 0.01)) {
            throw IllegalArgumentException("La suma del pago mixto debe coincidir con el total.")
        }
        // Only cash uses the entered amount. Other single methods are treated as paying exactly
        // the total, so their change is zero.
        val amountReceived = when {
            isMixed -> mixedSum
            input.paymentMethod.equals("Efectivo", ignoreCase = true) -> input.amountReceived
            else -> total
        }
        // Example: cash of 100 against a total of 104.4 fails here.
        require(amountReceived >= total) { "La cantidad recibida es menor al total." }

        val saleUuid = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        // For cash, changeDue is received minus total: 110 against 104.4 gives 5.6. A mixed
        // payment always records zero change.
        val sale = SaleEntity(
            uuid = saleUuid,
            storeId = input.storeId,
            userId = input.userId,
            clientId = input.client?.serverId,
            clientOfflineId = input.client?.offlineId.orEmpty(),
            clientName = input.client?.name ?: "Público en general",
            subtotal = subtotal,
            discount = discount,
            tax = tax,
            total = total,
            paymentMethod = input.paymentMethod,
            amountReceived = round2(amountReceived),
            changeDue = if (isMixed) 0.0 else round2((amountReceived - total).coerceAtLeast(0.0)),
            mixedCash = mixedCash,
            mixedCard = mixedCard,
            mixedTransfer = mixedTransfer,
            notes = input.notes.trim(),
            createdAt = createdAt,
            // Short sale number taken from the creation time in seconds
            localNumber = (createdAt / 1000L % 100000).toInt(),
        )
        // The product and variant are read only for cost: variant cost first, then product cost,
        // else 0.0.
        val items = cart.map {
            val product = db.products().getById(it.productId)
            val variant = it.variantId?.let { id -> db.productVariants().getById(id) }
            SaleItemEntity(
                saleUuid = saleUuid,
                productId = it.productId,
                variantId = it.variantId,
                inventoryState = it.inventoryState,
                itemName = it.name,
                quantity = it.quantity,
                priceEach = it.price,
                costEach = variant?.cost ?: product?.cost ?: 0.0,
                imageUrl = it.imageUrl,
            )
        }

        // created_at is a new ISO timestamp, separate from the millisecond createdAt stored on the
        // sale.
        val payload = mapOf(
            "sale" to mapOf(
                "offline_id" to sale.uuid,
                "store_id" to sale.storeId,
                "client_id" to sale.clientId,
                "client_offline_id" to sale.clientOfflineId,
                "subtotal" to sale.subtotal,
                "discount_amount" to sale.discount,
                "tax_amount" to sale.tax,
                "total" to sale.total,
                "payment_method" to sale.paymentMethod,
                "amount_received" to sale.amountReceived,
                "change_due" to sale.changeDue,
                "mixed_cash" to sale.mixedCash,
                "mixed_card" to sale.mixedCard,
                "mixed_transfer" to sale.mixedTransfer,
                "notes" to sale.notes,
                "created_at" to Time.nowIso(),
            ),
            "items" to items.map {
                mapOf(
                    "product_id" to it.productId,
                    "variant_id" to it.variantId,
                    "inventory_state" to it.inventoryState,
                    "item_name" to it.itemName,
                    "qty" to it.quantity,
                    "price_each" to it.priceEach,
                    "cost_each" to it.costEach,
                )
            },
        )

        // The sale, its items, the stock decrement, the SALE operation and the cart clear commit
        // together; if any write fails, none of them persists.
        db.withTransaction {
            db.sales().upsert(sale)
            db.saleItems().insertAll(items)
            // Negative quantities lower pending stock; rollbackSale adds the same quantities back.
            items.forEach { applyLocalStockDelta(it, -it.quantity) }
            // The operation's uuid is the sale uuid, which lets editOperation pass operation.uuid
            // straight to rollbackSale.
            db.syncOperations().upsert(
                SyncOperationEntity(
                    uuid = sale.uuid,
                    type = "SALE",
                    payloadJson = gson.toJson(payload),
                    createdAt = createdAt,
                    storeId = sale.storeId,
                )
            )
            db.cart().clear(ticket.uuid)
        }
        sale
    }

    suspend fun openCash(
        storeId: Long,
        userId: Long,
        amount: Double,
        notes: String,
    ): Result<CashSessionEntity> = runCatching {
        // Only one open session is allowed per store for today's date.
        require(db.cashSessions().getOpen(storeId, Time.today()) == null) { "Ya existe una caja abierta." }
        require(amount >= 0) { "El fondo inicial no puede ser negativo." }
        val offlineId = UUID.randomUUID().toString()
        // The session uuid is reused as the CASH_OPEN operation uuid.
        val now = System.currentTimeMillis()
        val session = CashSessionEntity(
            uuid = offlineId,
            storeId = storeId,
            openDate = Time.today(),
            openingAmount = round2(amount),
            openingNotes = notes.trim(),
            openedBy = userId,
            openedAt = now,
        )
        val payload = mapOf("cash" to mapOf(
            "offline_id" to offlineId, "store_id" to storeId, "open_date" to session.openDate,
            "opening_amount" to session.openingAmount, "opening_notes" to session.openingNotes, "opened_at" to Time.nowIso(),
        ))
        // Session and its pending sync operation are stored together
        db.withTransaction {
            db.cashSessions().upsert(session)
            db.syncOperations().upsert(SyncOperationEntity(
                offlineId, "CASH_OPEN", gson.toJson(payload), now, storeId = storeId,
            ))
        }
        session
    }

    suspend fun withdrawCash(
        storeId: Long,
        userId: Long,
        amount: Double,
        details: String,
    ): Result<CashWithdrawalEntity> = runCatching {
        // A withdrawal needs an open session for today, and its amount must be strictly positive.
        require(db.cashSessions().getOpen(storeId, Time.today()) != null) { "Primero abre la caja antes de registrar un retiro." }
        require(amount > 0) { "Ingresa un monto válido para el retiro." }
        val offlineId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val withdrawal = CashWithdrawalEntity(
            uuid = offlineId, storeId = storeId, amount = round2(amount), details = details.trim(),
            createdBy = userId, createdAt = now,
        )
        val payload = mapOf("cash" to mapOf(
            "offline_id" to offlineId, "store_id" to storeId, "amount" to withdrawal.amount,
            "details" to withdrawal.details, "created_at" to Time.nowIso(),
        ))
        db.withTransaction {
            db.cashWithdrawals().upsert(withdrawal)
            db.syncOperations().upsert(SyncOperationEntity(
                offlineId, "CASH_WITHDRAWAL", gson.toJson(payload), now, storeId = storeId,
            ))
        }
        withdrawal
    }

    suspend fun closeCash(storeId: Long, userId: Long, capturedAmount: Double, notes: String): Result<CashSessionEntity> = runCatching {
        val open = db.cashSessions().getOpen(storeId, Time.today()) ?: throw IllegalStateException("No hay una caja abierta.")
        // The negated comparison rejects NaN as well as negative amounts.
        if (!(capturedAmount >= 0.0)) throw IllegalArgumentException("La cantidad capturada no puede ser negativa.")
        // Cash sales and withdrawals are counted from the session's openedAt. Example: opening
        // 500, sales 1200 and withdrawals 300 give an expected 1400; capturing 1390 records a
        // difference of -10.
        val sales = db.sales().cashTotalSince(storeId, open.openedAt)
        val withdrawals = db.cashWithdrawals().totalSince(storeId, open.openedAt)
        val expected = round2(open.openingAmount + sales - withdrawals)
        val now = System.currentTimeMillis()
        val closed = open.copy(
            closingAmount = round2(capturedAmount),
            expectedAmount = expected,
            differenceAmount = round2(capturedAmount - expected),
            closingNotes = notes.trim(),
            closedBy = userId,
            closedAt = now,
            status = "CLOSED",
            syncStatus = "PENDING"
        )
        // A new uuid is used because the session's uuid is already carried by its CASH_OPEN
        // operation.
        val syncUuid = UUID.randomUUID().toString()
        val payload = mapOf("cash" to mapOf(
            "session_offline_id" to open.uuid,
            "session_server_id" to (open.serverId ?: 0L),
            "store_id" to open.storeId,
            "closing_amount" to closed.closingAmount,
            "expected_amount" to closed.expectedAmount,
            "difference_amount" to closed.differenceAmount,
            "closing_notes" to closed.closingNotes,
            "closed_at" to Time.nowIso()
        ))
        db.withTransaction {
            db.cashSessions().upsert(closed)
            db.syncOperations().upsert(SyncOperationEntity(syncUuid, "CASH_CLOSE", gson.toJson(payload), now, storeId = storeId))
        }
        closed
    }

    suspend fun retryOperation(uuid: String): Result<Unit> = runCatching { db.syncOperations().retry(uuid) }

    suspend fun cancelOperation(uuid: String): Result<Unit> = runCatching {
        // The operation is read outside the transaction; only the helper's work runs inside it.
        val op = db.syncOperations().get(uuid) ?: throw IllegalStateException("El movimiento ya no existe.")
        db.withTransaction { applyCancelOperation(op, this@PosRepository, uuid) }
    }

    suspend fun deleteOperation(uuid: String): Result<Unit> = runCatching {
        val op = db.syncOperations().get(uuid) ?: throw IllegalStateException("El movimiento ya no existe.")
        // As with cancel, a missing operation fails before any transaction starts.
        db.withTransaction { applyDeleteOperation(op, this@PosRepository, uuid) }
    }

    // Moves a pending sale back into the active cart so it can be edited, dropping its queued operation.
    suspend fun editOperation(uuid: String): Result<Unit> = runCatching {
        val operation = db.syncOperations().get(uuid) ?: error("El movimiento ya no existe.")
        // Only SALE operations qualify, and their uuid equals the sale uuid that rollbackSale
        // expects.
        require(operation.type == "SALE") { "Solo las ventas pueden volver al carrito para editarse." }
        // Making sure an active ticket exists first means rollbackSale, which calls
        // ensureActiveTicket again, finds that ticket and reuses it.
        ensureActiveTicket()
        db.withTransaction {
            // Stock is returned, the sale and its items are deleted, and the lines merge into the
            // active cart.
            rollbackSale(operation.uuid, restoreStock = true, keepRecord = false, restoreToCart = true)
            db.syncOperations().delete(uuid)
        }
    }

    // Returns the sold stock when asked and, when requested, puts the sale's lines back into the active ticket's cart.
    internal suspend fun rollbackSale(
        saleUuid: String,
        restoreStock: Boolean,
        keepRecord: Boolean,
        restoreToCart: Boolean = false
    ) {
        // An unknown sale uuid returns without doing anything.
        val sale = db.sales().get(saleUuid) ?: return
        val items = db.saleItems().bySale(saleUuid)
        // A ticket is fetched only when lines must go back to a cart; otherwise the cart branch
        // below is skipped.
        val ticket = if (restoreToCart) ensureActiveTicket() else null
        items.forEach { item ->
            if (restoreStock) applyLocalStockDelta(item, item.quantity)
            ticket?.let {
                val product = db.products().getById(item.productId)
                val variant = item.variantId?.let { id -> db.productVariants().getById(id) }
                // The key is rebuilt with cartKey so restored lines merge with matching cart
                // lines. Example: 2 already in the cart plus 3 sold gives 5, with no stock check
                // and the sale's price kept.
                val key = cartKey(item.productId, item.variantId, item.inventoryState)
                val existing = db.cart().get(it.uuid, key)
                db.cart().upsert(
                    CartItemEntity(
                        ticketId = it.uuid,
                        lineKey = key,
                        productId = item.productId,
                        variantId = item.variantId,
                        inventoryState = item.inventoryState,
                        name = item.itemName,
                        barcode = variant?.barcode?.ifBlank { null } ?: product?.barcode.orEmpty(),
                        unit = product?.unit ?: "piece",
                        price = item.priceEach,
                        quantity = round3((existing?.quantity ?: 0.0) + item.quantity),
                        imageUrl = item.imageUrl,
                        addedAt = existing?.addedAt ?: System.currentTimeMillis()
                    )
                )
            }
        }
        // keepRecord marks the sale cancelled with a fixed reason; otherwise the items are deleted
        // first, then the sale row.
        if (keepRecord) {
            db.sales().markCancelled(
                sale.uuid,
                "Venta cancelada antes de sincronizar"
            )
        } else {
            db.saleItems().deleteBySale(sale.uuid)
            db.sales().delete(sale.uuid)
        }
    }

    /**
     * Latest catalog lists; allCart holds cart lines for every ticket, not just the active one.
     */
    internal data class CatalogState(
        val products: List<ProductEntity>,
        val variants: List<ProductVariantEntity>,
        val categories: List<String>,
        val clients: List<ClientEntity>,
        val allCart: List<CartItemEntity>
    )

    internal data class CoreState(
        val catalog: CatalogState,
        val sales: List<SaleEntity>
    )

    /**
     * A variant line changes only that variant's pending stock. Other lines change the product's
     * pending stock, plus the cold or ambient figure when temperature is enabled. Example: selling
     * 2 of a cold line changes both the product figure and the cold figure by -2.
     */
    private suspend fun applyLocalStockDelta(item: SaleItemEntity, delta: Double) {
        val variantId = item.variantId ?: 0L
        if (variantId > 0L) {
            db.productVariants().addPendingDelta(variantId, delta)
            return
        }
        db.products().addPendingDelta(item.productId, delta)
        /**
         * If the product row is gone, only the product-level delta is applied.
         */
        val product = db.products().getById(item.productId) ?: return
        if (!product.temperatureEnabled) return
        if (item.inventoryState == "cold") {
            db.products().addColdPendingDelta(item.productId, delta)
        } else {
            db.products().addAmbientPendingDelta(item.productId, delta)
        }
    }

    private suspend fun resolveSelection(
        product: ProductEntity,
        variantId: Long?,
        inventoryState: String,
        quantity: Double
    ): ResolvedSelection {
        val selectedVariantId = variantId ?: 0L
        if (selectedVariantId <= 0L) {
            // "cold" is honored only for temperature-enabled products; every other request becomes
            // ambient.
            val state = if (inventoryState == "cold" && product.temperatureEnabled) "cold" else "ambient"
            val isCold = state == "cold"
            // The cold line uses coldPrice at any quantity, while the ambient line goes through
            // the wholesale rule in priceFor.
            return ResolvedSelection(
                lineKey = cartKey(product.id, null, state),
                variantId = null,
                inventoryState = state,
                name = if (product.temperatureEnabled) product.name + " · " + if (isCold) "Fría" else "Ambiente" else product.name,
                barcode = product.barcode,
                price = if (isCold) product.coldPrice else priceFor(product, quantity),
                cost = product.cost,
                available = if (isCold) product.coldAvailable() else product.ambientAvailable()
            )
        }

        val variant = db.productVariants().getById(selectedVariantId)
            ?: error("La variante seleccionada ya no existe.")
        // The variant must belong to this product and be active; otherwise the request fails.
        require(variant.productId == product.id && variant.isActive) { "La variante no corresponde al producto." }
        // The variant's own barcode is used, or the product's barcode when the variant's is blank.
        return ResolvedSelection(
            lineKey = cartKey(product.id, selectedVariantId, "variant"),
            variantId = selectedVariantId,
            inventoryState = "variant",
            name = "${product.name} · ${variant.name}",
            barcode = variant.barcode.ifBlank { product.barcode },
            price = variant.price,
            cost = variant.cost,
            available = variant.availableStock()
        )
    }

    private fun cartKey(productId: Long, variantId: Long?, inventoryState: String): String {
        val v = variantId ?: 0L
        // Any positive variant id yields "variant" whatever state is passed.
        val state = when {
            v > 0L -> "variant"
            inventoryState == "cold" -> "cold"
            else -> "ambient"
        }
        // Examples: product 12 on its cold line gives "p12:v0:scold"; variant 7 gives
        // "p12:v7:svariant".
        return "p$productId:v$v:s$state"
    }

    /**
     * Reads cash.session_offline_id from a payload shaped like closeCash's. Malformed JSON or a
     * missing or non-string field yields null instead of throwing.
     */
    internal fun cashSessionUuidFromClosePayload(json: String): String? = runCatching {
        val root = JsonParser.parseString(json).asJsonObject
        root.getAsJsonObject("cash")?.get("session_offline_id")?.asString
    }.getOrNull()

    private fun priceFor(product: ProductEntity, quantity: Double): Double {
        // Wholesale needs the flag, a positive minimum and quantity at or above it. With a minimum
        // of 10, 9.5 units get price and 10 get wholesalePrice.
        return if (product.wholesaleEnabled && product.wholesaleMinQty > 0 && quantity >= product.wholesaleMinQty) {
            product.wholesalePrice
        } else {
            product.price
        }
    }

    /**
     * kotlin.math.round goes to the nearest integer with ties to even, so 10.456 becomes 10.46.
     */
    private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
    private fun round3(value: Double): Double = kotlin.math.round(value * 1000.0) / 1000.0
    /**
     * Whole values print without decimals (3.0 gives "3"); others get three decimals in the
     * default locale (2.5 gives "2.500").
     */
    private fun formatQuantity(value: Double): String = if (value % 1.0 == 0.0) value.toInt().toString() else "%.3f".format(value)
}
