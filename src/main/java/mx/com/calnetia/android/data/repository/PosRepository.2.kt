package mx.com.calnetia.android.data.repository

import androidx.room.withTransaction
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity

class PosRepository(private val db: AppDatabase) {
    suspend fun deleteTicket(uuid: String): Result<Unit> = runCatching {
        val all = observeAllSnapshot(db.tickets())
        // An unknown uuid is not an error: the call returns success without touching anything.
        val target = all.find { it.uuid == uuid } ?: return@runCatching
        db.withTransaction {
            db.cart().clear(uuid)
            db.tickets().delete(uuid)
            // Deleting the active ticket hands the active role to the first remaining one
            if (target.isActive) {
                // The snapshot was read before the delete, so it still holds the deleted ticket
                // and must be filtered out here.
                all.firstOrNull { it.uuid != uuid }?.let {
                    db.tickets().activate(it.uuid, System.currentTimeMillis())
                }
            }
        }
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
        // Failed require/check calls throw inside runCatching, so callers get a failed Result
        // carrying the message rather than an exception.
        require(product.storeId == storeId) { "Este producto pertenece a otra sucursal." }
        require(quantity > 0) { "La cantidad debe ser mayor a cero." }
        require(!product.hasImei) { "Los productos con IMEI deben venderse desde la versión web." }
        val ticket = ensureActiveTicket()
        val selected = resolveSelection(product, variantId, inventoryState, quantity)
        require(selected.available > 0) { "Esta presentación no tiene existencia." }
        val existing = db.cart().get(ticket.uuid, selected.lineKey)
        val currentQty = existing?.quantity ?: 0.0
        val combinedQty = round3(currentQty + quantity)
        // The small tolerance keeps floating-point error from rejecting a quantity that exactly
        // uses up the stock.
        check(combinedQty <= selected.available + 0.000001) {
            "Solo hay ${formatQuantity(selected.available)} disponibles."
        }
        // Re-resolve with the combined quantity to get the price that applies to it
        val resolved = resolveSelection(product, variantId, inventoryState, combinedQty)
        // The same line key replaces the existing row with the combined quantity, keeping its
        // original addedAt.
        db.cart().upsert(
            CartItemEntity(
                ticketUuid = ticket.uuid,
                lineKey = selected.lineKey,
                productId = product.id,
                variantId = selected.variantId,
                inventoryState = selected.inventoryState,
                name = selected.name,
                barcode = selected.barcode,
                unit = product.unit,
                unitPrice = resolved.price,
                quantity = combinedQty,
                imageUrl = product.imageUrl,
                addedAt = existing?.addedAt ?: System.currentTimeMillis(),
            )
        )
    }

}
