package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity

class PosRepository(
    private val db: AppDatabase
) {
    // Moves a pending sale back into the active cart so it can be edited, dropping its queued operation.
    suspend fun editOperation(uuid: String): Result<Unit> = runCatching {
        val operation = db.syncOperations().get(uuid) ?: error("El movimiento ya no existe.")
        require(operation.type == "SALE") { "Solo las ventas pueden volver al carrito para editarse." }
        ensureActiveTicket()
        // One transaction covers the stock return, the cart merge, the sale deletion and the queue
        // removal, so a failure in any step undoes all of them.
        db.withTransaction {
            rollbackSale(operation.uuid, keepRecord = false, restoreToCart = true)
            db.syncOperations().delete(uuid)
        }
    }

    // Returns the sold stock and, when requested, puts the sale's lines back into the active ticket's cart.
    private suspend fun rollbackSale(
        saleUuid: String,
        keepRecord: Boolean,
        restoreToCart: Boolean
    ) {
        // A missing sale returns without touching stock or the cart, yet editOperation still
        // deletes the queued operation.
        val sale = db.sales().get(saleUuid) ?: return
        val items = db.saleItems().bySale(saleUuid)
        val ticket = if (restoreToCart) ensureActiveTicket() else null
        items.forEach { item ->
            applyLocalStockDelta(item, item.quantity)
            ticket?.let {
                val product = db.products().getById(item.productId)
                val variant = item.variantId?.let { id -> db.productVariants().getById(id) }
                // Lines with the same product, variant and inventory state share one key, so
                // quantities add: 2.0 already in the cart plus 1.5 sold gives 3.5, and the first
                // addedAt is kept.
                val key = cartKey(item.productId, item.variantId, item.inventoryState)
                val existing = db.cart().get(it.uuid, key)
                db.cart().upsert(
                    CartItemEntity(
                        ticketUuid = it.uuid,
                        lineKey = key,
                        productId = item.productId,
                        variantId = item.variantId,
                        inventoryState = item.inventoryState,
                        itemName = item.itemName,
                        barcode = variant?.barcode?.ifBlank { null } ?: product?.barcode.orEmpty(),
                        unit = product?.unit ?: "piece",
                        priceEach = item.priceEach,
                        quantity = round3((existing?.quantity ?: 0.0) + item.quantity),
                        imageUrl = item.imageUrl,
                        addedAt = existing?.addedAt ?: System.currentTimeMillis()
                    )
                )
            }
        }
        if (keepRecord) {
            db.sales().markCancelled(
                sale.uuid,
                "Venta cancelada antes de sincronizar"
            )
        } else {
            // Sale items are deleted before their sale.
            db.saleItems().deleteBySale(sale.uuid)
            db.sales().delete(sale.uuid)
        }
    }
}
