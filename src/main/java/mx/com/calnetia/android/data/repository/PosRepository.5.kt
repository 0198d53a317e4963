package mx.com.calnetia.android.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.google.gson.Gson
import java.util.UUID
import kotlin.math.abs
import mx.com.calnetia.android.core.Time
import mx.com.calnetia.android.data.local.AppDatabase
import mx.com.calnetia.android.data.local.CartItemEntity
import mx.com.calnetia.android.data.local.ProductEntity
import mx.com.calnetia.android.data.local.ProductVariantEntity
import mx.com.calnetia.android.data.local.SaleEntity
import mx.com.calnetia.android.data.local.SaleItemEntity
import mx.com.calnetia.android.data.local.SyncOperationEntity

class PosRepository(private val context: Context) {
    private val db = AppDatabase.instance(context)
    private val gson = Gson()

    suspend fun addToCart(
        product: ProductEntity,
        quantity: Double = 1.0,
        variant: ProductVariantEntity? = null,
    ) {
        val ticket = ensureActiveTicket()
        // A line is matched by ticket, product and variant, so adding the same pair again raises
        // its quantity.
        val existing = db.cart().find(ticket.uuid, product.id, variant?.id)
        val entity = CartItemEntity(
            id = existing?.id ?: 0,
            ticketUuid = ticket.uuid,
            productId = product.id,
            variantId = variant?.id,
            inventoryState = variant?.inventoryState,
            sku = variant?.sku ?: product.sku,
            name = variant?.inventoryState?.takeIf { it.isNotBlank() }?.let { "${product.name} · $it" } ?: product.name,
            price = variant?.salePrice ?: product.salePrice,
            quantity = existing?.quantity?.plus(quantity) ?: quantity,
            imageUrl = product.imageUrl,
        )
        db.cart().add(entity)
    }

    suspend fun updateCartQuantity(id: Long, quantity: Double) {
        // Zero or negative quantities drop the line instead of storing it.
        if (quantity <= 0) db.cart().remove(id) else db.cart().updateQuantity(id, quantity)
    }

    suspend fun removeCartItem(id: Long) = db.cart().remove(id)

    suspend fun clearCart() = db.cart().clear(ensureActiveTicket().uuid)

/**
 * Every failed require or throw below, and any database error, comes back as a failed Result
 * carrying the message instead of propagating.
 */
suspend fun checkout(input: CheckoutInput): Result<SaleEntity> = runCatching {
        val ticket = ensureActiveTicket()
        val cart = db.cart().byTicket(ticket.uuid)
        require(cart.isNotEmpty()) { "El carrito está vacío." }
        val openCash = db.cashSessions().getOpen(input.storeId, Time.today())
        require(openCash != null) { "Abre la caja antes de realizar una venta." }

        val subtotal = round2(cart.sumOf { it.price * it.quantity })
        // The discount is clamped to the range 0 to subtotal; a subtotal of 100 with a discount of
        // 150 gives 100, so taxable is 0.
        val discount = round2(input.discount.coerceIn(0.0, subtotal))
        val taxable = (subtotal - discount).coerceAtLeast(0.0)
        // Tax applies after the discount; 16 percent on a taxable 90 gives 14.40 and a total of
        // 104.40.
        val tax = if (input.taxEnabled) round2(input.taxPercent * taxable / 100.0) else 0.0
        val total = round2(taxable + tax)

        val isMixed = input.paymentMethod.equals("Pago mixto", ignoreCase = true)
        val mixedCash = if (isMixed) round2(input.mixedCash.coerceAtLeast(0.0)) else 0.0
        val mixedCard = if (isMixed) round2(input.mixedCard.coerceAtLeast(0.0)) else 0.0
        val mixedTransfer = if (isMixed) round2(input.mixedTransfer.coerceAtLeast(0.0)) else 0.0
        val mixedSum = round2(mixedCash + mixedCard + mixedTransfer)
        // Mixed parts must match the total within one cent; for a total of 104.40, parts of 50 +
        // 54.39 pass and 50 + 54.30 fail.
        if (isMixed && !(abs(mixedSum - total) <= 0.01)) {
            throw IllegalArgumentException("La suma del pago mixto debe coincidir con el total.")
        }
        // Only cash uses the entered amount and can produce change; card or transfer is recorded
        // as exactly the total.
        val amountReceived = when {
            isMixed -> mixedSum
            input.paymentMethod.equals("Efectivo", ignoreCase = true) -> input.amountReceived
            else -> total
        }
        require(amountReceived >= total) { "La cantidad recibida es menor al total." }

        val saleUuid = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        val sale = SaleEntity(
            uuid = saleUuid,
            storeId = input.storeId,
            userId = input.userId,
            clientId = input.client?.serverId,
            clientOfflineId = input.client?.offlineId.orEmpty(),
            clientName = input.client?.name ?: "Público en general",
            subtotal = subtotal,
            discountAmount = discount,
            taxAmount = tax,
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
            saleNumber = (createdAt / 1000L % 100000).toInt(),
        )
        // The price comes from the cart line as it was when added, while the cost is read now,
        // falling back from variant to product to 0.0.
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

        val payload = mapOf(
            "sale" to mapOf(
                "offline_id" to sale.uuid,
                "store_id" to sale.storeId,
                "client_id" to sale.clientId,
                "client_offline_id" to sale.clientOfflineId,
                "subtotal" to sale.subtotal,
                "discount_amount" to sale.discountAmount,
                "tax_amount" to sale.taxAmount,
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

        // Sale, items, stock decrease, sync entry and cart clearing commit together, so a failure
        // leaves no partial sale and keeps the cart for a retry.
        db.withTransaction {
            db.sales().upsert(sale)
            db.saleItems().insertAll(items)
            items.forEach { applyLocalStockDelta(it, -it.quantity) }
            // The sync entry's id is the sale uuid, so one sale maps to one pending operation.
            db.syncOperations().upsert(
                SyncOperationEntity(
                    id = sale.uuid,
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


}
