package mx.com.calnetia.android.data.repository

import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ProductEntity

// This file shows part 3 of the PosRepository class. This part holds the operations that add a product
// by its barcode, change the quantity of a cart line, remove a cart line and clear the cart.
// Members used here but declared elsewhere in the class:
//   suspend fun ensureActiveTicket(): SaleTicketEntity
//   suspend fun addProduct(product: ProductEntity, storeId: Long, quantity: Double, variantId: Long?, inventoryState: String?): Result<Unit>
//   private suspend fun resolveSelection(product: ProductEntity, variantId: Long?, inventoryState: String?, quantity: Double): ResolvedSelection
//   private fun round3(value: Double): Double
//   private fun formatQuantity(value: Double): String
class PosRepository(
    private val db: AppDatabase,
) {

    // ── Agregar ──────────────────────────────────────────────────────────

    /**
     * Resuelve el código contra la variante o, si no hay variante, contra el barcode
     * del producto. Falla si el código no existe, si el producto tiene presentaciones
     * o si el producto solicitado pertenece a otra sucursal que la actualmente seleccionada.
     */
    suspend fun addBarcode(storeId: Long, barcode: String): Result<ProductEntity> = runCatching {
        val code = barcode.trim()

        db.productVariants().getByBarcode(code)?.let { variant ->
            val product = db.products().getById(variant.productId)
                ?: error("El producto de esta variante ya no está disponible.")
            // The variant lookup above takes no store, so the store match is checked here. A
            // variant code from another store fails instead of adding that product.
            require(product.storeId == storeId) { "Este código pertenece a otra sucursal." }
            addProduct(
                product = product,
                storeId = storeId,
                quantity = 1.0,
                variantId = variant.id,
                inventoryState = "variant",
            ).getOrThrow()
            return@runCatching product
        }

        val product = db.products().getByBarcode(storeId, code)
            ?: error("No se encontró un producto con este código en la sucursal.")
        val variants = db.productVariants().byProduct(product.id)
        // A bare barcode cannot choose a presentation, so products with temperature or variants
        // must be picked from the catalog.
        if (product.temperatureEnabled || variants.isNotEmpty()) {
            error("${product.name} tiene presentaciones. Selecciónalo en el catálogo para elegir la correcta.")
        }
        addProduct(product = product, storeId = storeId).getOrThrow()
        product
    }

    // ── Cambiar cantidad / quitar ────────────────────────────────────────

    suspend fun setQuantity(item: CartItemEntity, quantity: Double): Result<Unit> = runCatching {
        // Zero or a negative quantity deletes the line and skips the product and stock lookups.
        if (quantity <= 0) {
            db.cart().remove(item.ticketId, item.lineKey)
        } else {
            val product = db.products().getById(item.productId)
                ?: error("El producto ya no está disponible.")
            val resolved = resolveSelection(product, item.variantId, item.inventoryState, quantity)
            // The small tolerance keeps floating-point error from rejecting a quantity equal to
            // the available stock, such as 0.1 + 0.2 against an available 0.3.
            if (quantity > resolved.available + 1e-6) {
                error("Solo hay ${formatQuantity(resolved.available)} disponibles.")
            }
            // The name and price are refreshed from the current selection. The quantity is stored
            // rounded to three decimals.
            db.cart().upsert(
                item.copy(quantity = round3(quantity), name = resolved.name, price = resolved.price)
            )
        }
    }

    /**
     * Errors propagate to the caller here, unlike the other operations, which return Result.
     */
    suspend fun removeProduct(item: CartItemEntity) {
        db.cart().remove(item.ticketId, item.lineKey)
    }

    suspend fun clearCart(): Result<Unit> = runCatching {
        db.cart().clear(ensureActiveTicket().uuid)
    }
}
